/*
 * Loads one Properties set per Instances constant and DetectionLevel from classpath resources,
 * once, when the class initializes, and serves typed lookups from them. Every getter resolves a
 * key against the current global detection level, first in the requested instance's set and then
 * in the DEFAULT set. The run mode is read lazily from the MODE key on the first call to dev() or
 * is() and is then cached in ACTIVE_MODE. The string constants name the keys that the properties
 * files are expected to hold.
 */
package fm.mystage.mytranscription.config;

import fm.mystage.mytranscription.data.DetectionLevel;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Settings {

    /**
     * Nested map of instance, then level, then loaded properties. An entry exists only for files
     * that loaded, so lookups must tolerate a missing instance or level.
     */
    private static Map<Instances, Map<DetectionLevel, Properties>> properties = new HashMap<>();
    /**
     * Global level used by every lookup. Changing it through setDetectionLevel switches all later
     * reads, for every instance, to that level's files.
     */
    private static DetectionLevel detectionLevel = DetectionLevel.Level1;
    /**
     * Null means not yet resolved; dev() and is() fill it on first use. Assigning it directly
     * bypasses the MODE lookup.
     */
    public static Mode ACTIVE_MODE = null;

    static {
        // Runs the private constructor once to fill the static map. The field initializers run
        // first because they come earlier in the source, so properties is already a HashMap by
        // this point.
        new Settings();
    }

    private Settings() {
        for (Instances instance : Instances.values()) {
            for (DetectionLevel level : DetectionLevel.values()) {
                Properties prop = new Properties();
                // Example: if level.getLevel() returns 2 and the instance is DEFAULT, the resource
                // is fm/mystage/mytranscription/config/settings/level2_default.properties.
                String propFileName = "fm/mystage/mytranscription/config/settings/level" + level.getLevel() + "_" + instance.name().toLowerCase() + ".properties";
                // a missing resource yields a null stream, which makes load() throw
                try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(propFileName)) {
                    prop.load(inputStream);
                    // The inner map is created lazily, so only instances with at least one loaded
                    // file get an entry.
                    if (!properties.containsKey(instance)) {
                        properties.put(instance, new HashMap<>());
                    }
                    properties.get(instance).put(level, prop);
                } catch (Exception e) {
                    // Any failure skips only this instance and level combination; lookups for it
                    // fall back to the DEFAULT set in getProperty.
                    System.out.println("Warning: properties file " + propFileName + " not found, using default one");
                }
            }
        }
    }

    public static boolean dev(){
        if(ACTIVE_MODE == null) initMode();
        // Any mode other than RELEASE counts as development. A missing or unknown MODE resolves to
        // RELEASE and so gives false.
        return ACTIVE_MODE != Mode.RELEASE;
    }

    public static boolean getBoolean(Instances instance, String key) {
        // The Boolean constructor yields true only for "true", ignoring case. A key missing
        // everywhere (null) or the empty fallback gives false.
        return new Boolean(getProperty(instance, key));
    }

    public static boolean getBoolean(String key){
        return getBoolean(Instances.DEFAULT, key);
    }

    public static DetectionLevel getDetectionLevel() {
        return detectionLevel;
    }

    public static double getDouble(Instances instance, String key) {
        // A key that is missing everywhere fails here rather than in getProperty: null makes the
        // Double constructor throw NullPointerException, and the "" fallback throws
        // NumberFormatException.
        return new Double(getProperty(instance, key));
    }

    public static double getDouble(String key){
        return getDouble(Instances.DEFAULT, key);
    }

    public static float getFloat(Instances instance, String key) {
        return new Float(getProperty(instance, key));
    }

    public static float getFloat(String key) {
        return getFloat(Instances.DEFAULT, key);
    }

    public static int getInt(Instances instance, String key) {
        // Same failure behaviour as getDouble: missing keys or the "" fallback throw from the
        // Integer constructor.
        return new Integer(getProperty(instance, key));
    }

    public static int getInt(String key) {
        return getInt(Instances.DEFAULT, key);
    }

    /**
     * Resolution order is the instance's set at the current level if it holds the key, otherwise
     * the DEFAULT set at that level, which returns null when it lacks the key too. If DEFAULT has
     * no set for the level, the resulting NullPointerException is caught, a message naming the key
     * is printed, and "" is returned.
     */
    public static String getProperty(Instances instance, String key) {
        try {
            if (properties.containsKey(instance) &&
                    properties.get(instance).containsKey(detectionLevel) &&
                    properties.get(instance).get(detectionLevel).containsKey(key)) {
                return properties.get(instance).get(detectionLevel).getProperty(key);
            } else {
                return properties.get(Instances.DEFAULT).get(detectionLevel).getProperty(key);
            }
        } catch (Exception e) {
            System.out.println(key + " nicht gefunden");
            return "";
        }
    }

    public static String getProperty(String key) {
        return getProperty(Instances.DEFAULT, key);
    }

    private static void initMode() {
        // The MODE value must match a Mode constant name exactly, including case. If nothing
        // matches, ACTIVE_MODE stays null until the fallback below.
        String activeMode = getProperty(MODE);
        for(Mode mode : Mode.values()){
            if(mode.name().equals(activeMode)){
                ACTIVE_MODE = mode;
            }
        }
        // A missing or unrecognised MODE value defaults to RELEASE.
        if(ACTIVE_MODE == null) ACTIVE_MODE = Mode.RELEASE;
        // The mode is read only once, at the detection level current at that moment; later level
        // changes do not re-resolve it.
        System.out.println("ACTIVE MODE: " + ACTIVE_MODE);
    }

    public static boolean is(Mode mode){
        if(ACTIVE_MODE == null) initMode();
        // Resolves the mode on first use, then compares by identity against the cached value.
        return ACTIVE_MODE == mode;
    }

    public static void setDetectionLevel(DetectionLevel level) {
        detectionLevel = level;
    }

    public static boolean sysout() {
        // Returns true regardless of any configured value.
        return true;
    }

    /**
     * Each key constant's value equals its own name and must match the key used in the properties
     * files.
     */
    public static final String BINS = "BINS";
    public static final String LOWER_FREQ_LIMIT = "LOWER_FREQ_LIMIT";
    public static final String UPPER_FREQ_LIMIT = "UPPER_FREQ_LIMIT";
    public static final String TARGET_BINS = "TARGET_BINS";
    public static final String RECORD = "RECORD";
    public static final String WAV_FILE = "WAV_FILE";
    public static final String AUDIO_DATA_OUTPUT_FILE = "AUDIO_DATA_OUTPUT_FILE";
    public static final String SYSOUT_ORIGIN_RESULTS = "SYSOUT_ORIGIN_RESULTS";

    public static final String SCAN_FOR_ATTACK = "SCAN_FOR_ATTACK";
    public static final String SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR = "SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR";
    public static final String SCAN_FOR_ATTACK_FRAME_SIZE = "SCAN_FOR_ATTACK_FRAME_SIZE";
    public static final String SCAN_FOR_ATTACK_SUSTAIN_OFFSET = "SCAN_FOR_ATTACK_SUSTAIN_OFFSET";
    public static final String SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK = "SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK";
    public static final String SCAN_FOR_ATTACK_FRAME_SIZE_STEPS = "SCAN_FOR_ATTACK_FRAME_SIZE_STEPS";
    public static final String SCAN_FOR_ATTACK_FRAME_SUM_DIFFERENCE_FACTOR = "SCAN_FOR_ATTACK_FRAME_SUM_DIFFERENCE_FACTOR";

    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET = "SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH = "SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH";
    public static final String SCAN_FOR_ATTACK_THREAD_POOL_SIZE = "SCAN_FOR_ATTACK_THREAD_POOL_SIZE";

    public static final String NOISE_MAGNITUDE_FILTER = "NOISE_MAGNITUDE_FILTER";
    public static final String NOISE_MAGNITUDE_FILTER_FACTOR = "NOISE_MAGNITUDE_FILTER_FACTOR";

    public static final String LOOK_AT_FRAME = "LOOK_AT_FRAME";

    public static final String OVERTONE_LEVELS = "OVERTONE_LEVELS";

    public static final String MULTIFIED_FREQUENCY_LEVEL_FACTOR = "MULTIFIED_FREQUENCY_LEVEL_FACTOR";

    public static final String MODE = "MODE";

    /**
     * The nested key groups prefix their values with the group name and a dot (for example
     * FFT.FREQUENCY_TOLERANCE), so equally named keys of different analyzers stay distinct in one
     * file.
     */
    public interface FFT {
        String MAX_MAGNITUDE_VALUE_FACTOR = "FFT.MAX_MAGNITUDE_VALUE_FACTOR";
        String MIN_FREQUENCY_LEVEL_FACTOR = "FFT.MIN_FREQUENCY_LEVEL_FACTOR";
        String MAX_MATCH_RESULTS = "FFT.MAX_MATCH_RESULTS";
        String MATCH_RESULTS_FACTOR = "FFT.MATCH_RESULTS_FACTOR";
        String FREQUENCY_TOLERANCE = "FFT.FREQUENCY_TOLERANCE";
        String MAX_MAGNITUD_REQUIRED_OVERTONE_MATCHES = "FFT.MAX_MAGNITUD_REQUIRED_OVERTONE_MATCHES";
        String FREQUENCY_LEVEL_DESCENDING_VALUE = "FFT.FREQUENCY_LEVEL_DESCENDING_VALUE";
        String FREQUENCY_LEVEL_DESCENDING_FACTOR = "FFT.FREQUENCY_LEVEL_DESCENDING_FACTOR";
        String MAX_MAGNITUDE_VALUE_FILTER_FACTOR = "FFT.MAX_MAGNITUDE_VALUE_FILTER_FACTOR";
    }

    public interface AUDIO_ANALYZER {
        String REQUIRED_NOTE_PERCENTAGE = "AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE";
        String REQUIRED_CHORD_PERCENTAGE = "AUDIO_ANALYZER.REQUIRED_CHORD_PERCENTAGE";
        String HIGH_MATCHING_NOTE_PERCENTAGE = "AUDIO_ANALYZER.HIGH_MATCHING_NOTE_PERCENTAGE";
        String REQUIRED_ANALYZE_SCORE = "AUDIO_ANALYZER.REQUIRED_ANALYZE_SCORE";
        String FILTER_LOWER_EQUAL_NOTE_MATCHES = "AUDIO_ANALYZER.FILTER_LOWER_EQUAL_NOTE_MATCHES";
        String ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES = "AUDIO_ANALYZER.ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES";
        String LOWER_FRQUENCY_LEVEL_PERCENTAGE = "AUDIO_ANALYZER.LOWER_FRQUENCY_LEVEL_PERCENTAGE";
        String SUSTAINING_NOTE_FRAME_SIZE = "AUDIO_ANALYZER.SUSTAINING_NOTE_FRAME_SIZE";
    }

    public interface AUTOCORRELATION {
        String FREQUENCY_TOLERANCE = "AUTOCORRELATION.FREQUENCY_TOLERANCE";
        String MATCH_RESULTS_FACTOR = "AUTOCORRELATION.MATCH_RESULTS_FACTOR";
    }

    public interface CEPSTRUM {
        String MATCH_RESULTS = "CEPSTRUM.MATCH_RESULTS";
        String FREQUENCY_TOLERANCE = "CEPSTRUM.FREQUENCY_TOLERANCE";
        String FREQUENCY_LEVEL_DESCENDING_FACTOR = "CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_FACTOR";
        String FREQUENCY_LEVEL_DESCENDING_VALUE = "CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_VALUE";
        String SIMPLE_MATCHES_MODE = "CEPSTRUM.SIMPLE_MATCHES_MODE";
        String MIN_FREQUENCY_LEVEL_FACTOR = "CEPSTRUM.MIN_FREQUENCY_LEVEL_FACTOR";
        String MIN_MAGNITUDE_VALUE_FACTOR = "CEPSTRUM.MIN_MAGNITUDE_VALUE_FACTOR";
    }

    public interface BOOST_OVERTONES {

        /**
         * Unlike the other groups, these values carry no prefix and are looked up under their bare
         * names.
         */
        String BOOST_EQUAL_NOTE = "BOOST_EQUAL_NOTE";
        String BOOST_OVERTONES = "BOOST_OVERTONES";
        String MIN_PERCENTAGE = "MIN_PERCENTAGE";

    }

}
