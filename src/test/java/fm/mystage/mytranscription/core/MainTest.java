/*
 * Runs the command-line Main end to end in a child JVM and checks what it prints. runMain rewrites
 * the packaged level 1 settings with a chosen WAV file and mode, then shadows the packaged copy by
 * putting the temp folder first on the classpath. reported pulls the detected names out of the
 * console text, so each test can compare them with the notes it wrote through TestWav. The last
 * test scans the instrument-detection lines for the strongest magnitude instead.
 */
package fm.mystage.mytranscription.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.TestWav;
import fm.mystage.mytranscription.data.audio.JavaxSoundAPIWAVFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as a user does, in its own JVM, with WAV_FILE and MODE set in the level 1 settings.
 */
public class MainTest {

    private static final String SETTINGS = "fm/mystage/mytranscription/config/settings/level1_default.properties";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String runMain(File wav, String mode) throws Exception {
        File dir = folder.getRoot();
        // The file is read and written back as ISO-8859-1, the charset
        // Properties.load(InputStream) uses, so every byte outside the two replaced lines
        // round-trips unchanged.
        String settings = new String(getClass().getClassLoader().getResourceAsStream(SETTINGS).readAllBytes(), StandardCharsets.ISO_8859_1);
        // (?m) makes ^ and $ match at each line, so only the WAV_FILE and MODE lines change and
        // every other setting stays as packaged.
        settings = settings.replaceAll("(?m)^WAV_FILE=.*$", "WAV_FILE=" + wav.getAbsolutePath()).replaceAll("(?m)^MODE=.*$", "MODE=" + mode);
        File override = new File(dir, SETTINGS);
        override.getParentFile().mkdirs();
        Files.write(override.toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
        // The temp folder comes before the test classpath, so the child's class loader finds the
        // override first; directory(dir) also makes relative output such as logs/A1_0.json land in
        // the temp folder.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                dir + File.pathSeparator + System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir).redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // pipe. With stderr merged in, a non-zero exit shows the whole run as the assertion
        // message.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    // names of the detected notes or chords that follow each heading, a held sound named once
    private static List<String> reported(String out, String heading, String entry) {
        List<String> names = new ArrayList<>();
        // The pattern matches a heading line, its underline of '=' and then the entry, whose first
        // group is the name. Repeats in a row collapse, so A1, A1, C2 gives [A1, C2].
        Matcher m = Pattern.compile(heading + ".*\\n=+\\n" + entry).matcher(out);
        while (m.find()) {
            if (names.isEmpty() || !names.get(names.size() - 1).equals(m.group(1))) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    @Test
    public void reportsAMelodyInOrderAndWritesItsFftData() throws Exception {
        File wav = TestWav.write(folder.newFile("melody.wav"), 0.75, "A1", "C2", "E2");
        String out = runMain(wav, "WRITE_FFT_DATA");
        assertEquals(List.of("A1", "C2", "E2"), reported(out, "DETECTED NOTES", "(\\w+)\\(.*Hz\\): \\d+% match"));
        // The FFT dump is read from logs under the child's working directory, the temp folder set
        // in runMain.
        String fft = new String(Files.readAllBytes(new File(folder.getRoot(), "logs/A1_0.json").toPath()));
        assertTrue(fft.startsWith("{\"note\":\"A1\",\"fftResultList\":[{"));

        JavaxSoundAPIWAVFile file = new JavaxSoundAPIWAVFile(wav.getPath());
        assertEquals(44100f, file.getSampleRate(), 0);
        assertEquals(16, file.getSampleSizeInBits());
        assertEquals(1, file.getChannels());
        assertEquals(file.getFrameLength(), file.getAudioData().length);
        // The test expects 44100 frames, plus 3 × 33075 (0.75 s per note at 44100 Hz), plus 22050,
        // which is 165375 frames.
        assertEquals(44100 + 3 * 33075 + 22050, file.getAudioData().length);
    }

    @Test
    public void namesAStrummedChord() throws Exception {
        File wav = TestWav.write(folder.newFile("am.wav"), 1.5, "A1,E2,A2,C3,E3");
        String out = runMain(wav, "WRITE_FFT_DATA");
        // Only the first chord reported has to be Am.
        assertEquals("Am", reported(out, "DETECTED CHORDS", "(\\w+): \\d+% match").get(0));
    }

    @Test
    public void instrumentDetectionPrintsTheMagnitudesItMatches() throws Exception {
        File wav = TestWav.write(folder.newFile("a2.wav"), 1.0, "A2");
        String out = runMain(wav, "INSTRUMENT_DETECTION");
        double loudest = 0, frequency = 0;
        // This matches lines shaped "frequency / magnitude / ", where the magnitude may be in E
        // notation. The loop keeps the frequency of the largest magnitude, which must lie within 3
        // Hz of 220.
        Matcher m = Pattern.compile("(?m)^([\\d.]+) / ([\\d.E]+) / ").matcher(out);
        while (m.find()) {
            if (Double.parseDouble(m.group(2)) > loudest) {
                loudest = Double.parseDouble(m.group(2));
                frequency = Double.parseDouble(m.group(1));
            }
        }
        assertEquals(220, frequency, 3);
        assertTrue(out.contains("ACTIVE MODE: INSTRUMENT_DETECTION"));
    }
}
