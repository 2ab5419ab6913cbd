package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Mode;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.core.analyzers.AutocorrelationAnalyzer;
import fm.mystage.mytranscription.core.analyzers.CepstrumAnalyzer;
import fm.mystage.mytranscription.core.analyzers.FFTAnalyzer;
import fm.mystage.mytranscription.core.analyzers.PeakAnalyzer;
import fm.mystage.mytranscription.data.AnalyzeCallback;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.FullAnalysis;
import fm.mystage.mytranscription.data.Noise;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.Scan;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.guitar.chords.Chords;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.guitar.chords.inherit.MetaChord;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.ChordPercentageComparator;
import fm.mystage.mytranscription.util.Misc;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.math3.complex.Complex;

/**
 * Finds attacks in the audio buffer and detects notes and chords at each of them. State is kept
 * across calls and keyed by attack frame: attacks in ascending order, one detection per stored
 * attack, prevNotes for sustain and octave checks, and chord score tables for filtering.
 */
public class AudioAnalyzer {

    // is notes are detected
    public static boolean detectNotes = true;
    // is chords are detected
    public static boolean detectChords = true;
    // the amount of frames required to detect noise
    public static int FRAMES_REQUIRED_FOR_NOISE_DETECTION = 44100;
    // accessor for previously detected notes. Key: attack, Value: Map found notes. found note = key, match percentage = value
    private Map<Integer, Map<Note, Integer>> prevNotes = new TreeMap<>();
    // accessor for previously detected chords. Key: attack, Value: Map found notes. found note = Chord, match percentage = value
    private Map<Integer, Map<Chord,Integer>> prevChords = new TreeMap<>();
    // all notes that are detected, yet
    private List<Note> extractedNotes = new ArrayList<>();
    // all chords that are detected, yet
    private List<Chord> extractedChords = new ArrayList<>();
    // score chart for chord detections. note = key, found chord names as Map, score and start chord names = value
    private Map<Note,Map<String,Integer>> noteChordNameScore = new HashMap<>();
    // score chart for chord detections. note = key, found chords as Map, score and start chords = value
    private Map<Note,Map<Chord,Integer>> noteChordScore = new HashMap<>();
    // attacks, when the audio signal has a sudden amplitude growth
    private List<Integer> attacks = new ArrayList<>();
    // map of all detections. Key: attack, Value: detection
    private Map<Integer,Detection> detections = new HashMap<>();
    // all detections that where found, yet, including there score value for recognized chords
    private List<ChordDetection> noteChordScoreDetections = new ArrayList<>();
    // defines from which given attack, chords should be filtered the next time
    private int filterChordsFromAttackIndex = 0;
    // attack, which currently is being analyzed
    private int analyzingAttack = 0;
    // the attack to look at
    private int lookAtFrame = Settings.getInt("LOOK_AT_FRAME");
    // method of detecting an attack in the audio
    private String scanForAttack = Settings.getProperty("SCAN_FOR_ATTACK");
    // current audio input
    private AudioInput audioInput = null;
    // is detection to be stopped
    private boolean stop = false;
    // if enabled, attacks are detected at fixed frame sizes
    private boolean extremeMode = false;
    // frame offset to detect sustaining notes in
    private int sustainingNoteFrameSize = Settings.getInt("AUDIO_ANALYZER.SUSTAINING_NOTE_FRAME_SIZE");
    // a number of frames after an attack to create a new attack.
    private int scanForAttackFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK");
    // the count of frames to skip in order to create a new attack frame.
    private int scanForAttackFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS");
    // the frame size in bins to find a peak in at a certain attack
    private int scanForAttackFrameSize = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE");
    // the frame offset to skip in order to start storing frames before the found attack.
    private int scanForAttackSustainOffset = Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
    // downsample factor to reduce frame size for faster attack calculation
    private int scanForAttackDownsampleFactor = Settings.getInt("SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR");
    // thread pool size to process attack scans
    private int scanForAttackThreadPoolSize = Settings.getInt("SCAN_FOR_ATTACK_THREAD_POOL_SIZE");
    // a number of frames after an attack to create a new attack.
    private int scanForAttackByAmplitudeFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK");
    // the count of frames to skip in order to create a new attack frame.
    private int scanForAttackByAmplitudeFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS");
    // the frame size in bins to find a peak in at a certain attack
    private int scanForAttackByAmplitudeFrameSize = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE");
    // if enabled, filters the lower octaves when detecting notes
    private boolean filterLowerEqualNoteMatches = Settings.getBoolean("AUDIO_ANALYZER.FILTER_LOWER_EQUAL_NOTE_MATCHES");
    // if enabled, boosts notes which are overtones of each other
    private boolean boostOvertones = Settings.getBoolean("BOOST_OVERTONES");
    // minimum average percentage a note needs to be boosted by an overtone match
    private double boostOvertonesMinPercentage = 75d;
    // if enabled, also boosts notes with equal note names
    private boolean boostOvertonesBoostEqualNotes = Settings.getBoolean("BOOST_EQUAL_NOTE");
    // if enabled, the lower frequency level is also added as prev detected notes as one level lower as the current note level
    private boolean addLowerFrequencyLevelToPrevNotes = Settings.getBoolean("AUDIO_ANALYZER.ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES");
    // required percentage, when a note match is classified as good enough to not stick to previously stated note matches, but to the higher percentage
    private double highMatchingNotePercentage = Settings.getDouble("AUDIO_ANALYZER.HIGH_MATCHING_NOTE_PERCENTAGE");
    // percentage of the current detected notes that should be added to the previous detected notes
    private Integer lowerFrequencyLevelPercentage = Settings.getInt("AUDIO_ANALYZER.LOWER_FRQUENCY_LEVEL_PERCENTAGE");
    // minimum score to accept note detection as successful
    private Integer requiredAnalyzeScore = Settings.getInt("AUDIO_ANALYZER.REQUIRED_ANALYZE_SCORE");
    // the minimum average percentage to reach in the score of all caches to accept a note detection
    private double requiredNotePercentage = Settings.getDouble("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE");
    // minimum level of a note to be detected
    private int minLevel = 1;
    // calculating duration
    private long duration = 0;
    // full analysis of the current audio
    private FullAnalysis fullAnalysis = new FullAnalysis();
    // is analysis generated from a JSON file
    private boolean fromJSONFile = false;

    // temporary new chord detection implementation
    private List<ChordDetection> analyzeResultsAndDetectChords_NEW(List<AnalyzeResult> results){
        // detected chords
        List<ChordDetection> detections = new ArrayList<>();
        // results detection finder to normalize the weights of the notes
        // results found by chord, note
            // complete result weight, result count, cep detected, fft detected
        Map<Chord,Map<Note,double[]>> resultsDetectionFinder = new HashMap<>();
        // results by chord, note
        Map<Chord,Map<Note,List<AnalyzeResult>>> resultsByNote = new HashMap<>();
        // Every chord variation gets a per-note accumulator up front. [0] is the weight sum, [1]
        // the number of matches. [2] is set to 1 once a cepstrum result matched and [3] once an
        // FFT result matched. resultsByNote records which results matched each note.
        for(List<Chord> lChords:Chords.chordVariations.values()){
            for(Chord chord:lChords){
                Map<Note,double[]> noteSums = new HashMap<>();
                Map<Note,List<AnalyzeResult>> analyzeResultsByNote = new HashMap<>();
                for(Note note:chord.getNotes()){
                    noteSums.put(note,new double[]{0.0,0.0,0.0,0.0});
                    analyzeResultsByNote.put(note,new ArrayList<>());
                }
                resultsDetectionFinder.put(chord,noteSums);
                resultsByNote.put(chord,analyzeResultsByNote);
            }
        }

        // system out analyze results
        if(Settings.dev() && Settings.sysout()) {
            System.out.println("");
            System.out.println("===================================");
            System.out.println("CHORD ANALYZE RESULTS");
            sysoutOriginAnalyzeResults(results, Instances.CHORD_DETECTION);
        }

        for(AnalyzeResult result:results) {
            // quick analyze weight calculation/distribution
            if(result.getFrequencyMatches().size() == 0){
                continue;
            }
            // The first frequency match is the divisor for every match of this result, e.g. 30
            // against a first match of 60 gives 0.5.
            int maxFFTWeightValue = result.getFrequencyMatches().get(0).matches;
            for(Map.Entry<Chord,Map<Note,double[]>> entryChord:resultsDetectionFinder.entrySet()){
                Map<Note,double[]> noteSumsOfChord = entryChord.getValue();
                Map<Note,List<AnalyzeResult>> analyzeResultsByNoteOfChord = resultsByNote.get(entryChord.getKey());
                Chord chord = entryChord.getKey();
                // loop notes
                for(Map.Entry<Note,double[]> entryNote:noteSumsOfChord.entrySet()){
                    Note note = entryNote.getKey();
                    // get result list of notes
                    List<AnalyzeResult> analyzeResultsOfNote = analyzeResultsByNoteOfChord.get(note);
                    // match found ratio of the current result match
                    double foundMatchRelevance = 0.0;
                    // loop frequency matches
                    for(FrequencyMatch freqMatch:result.getFrequencyMatches()) {
                        // if the frequency match note matches the note of the chord to detect
                        if (note == freqMatch.note) {
                            // Notes are compared by identity, so a match counts only for the exact
                            // Note instance held by the chord.
                            foundMatchRelevance = (freqMatch.matches * 1.0) / maxFFTWeightValue;
                            entryNote.getValue()[0] = entryNote.getValue()[0] + (foundMatchRelevance * 1.0);
                            entryNote.getValue()[1] += 1;
                            if(result.getOrigin() == AnalyzeResult.Origin.CEPSTRUM){
                                entryNote.getValue()[2] = 1;
                            } else if(result.getOrigin() == AnalyzeResult.Origin.FFT){
                                entryNote.getValue()[3] = 1;
                            }
                            // the root note of a chord is to be 2x more weighted than all other notes, if a bass note is found
                            if(chord.getBassNote().getName().equals(note.getName()) && foundMatchRelevance > 0.75){
                                // The boost multiplies the whole running sum, not just this match.
                                // A sum of 0.5 plus a relevance of 0.8 gives 1.3, then 2 * 0.8 *
                                // 1.3 = 2.08. It applies to any octave of the bass note name and
                                // only above a relevance of 0.75.
                                entryNote.getValue()[0] = 2*foundMatchRelevance*entryNote.getValue()[0];
                            }
                            // A result is listed once per note even if it holds several matches
                            // for it.
                            if (!analyzeResultsOfNote.contains(result)) {
                                analyzeResultsOfNote.add(result);
                            }
                        }
                    }
                }
            }
        }

        List<Chord> possibleChords = new ArrayList<>();
        Map<Chord,double[]> possibleChordValues = new HashMap<>();
        for(Map.Entry<Chord,Map<Note,double[]>> entryChord:resultsDetectionFinder.entrySet()){
            // loop notes
            Chord chord = entryChord.getKey();
            Map<Note,double[]> noteSumsOfChord = entryChord.getValue();
            Map<Note,List<AnalyzeResult>> analyzeResultsByNoteOfChord = resultsByNote.get(entryChord.getKey());
            Map<AnalyzeResult,Integer> cepstrumResultUsages = new HashMap<>();
            int badResultsCount = 0;
            for(Map.Entry<Note,double[]> entryNote:noteSumsOfChord.entrySet()){
                double[] noteValues = entryNote.getValue();
                Note note = entryNote.getKey();
                // The note was not matched by at least one result. Per chord, cepstrumResultUsages
                // counts how many notes had that result as their first miss. A note whose first
                // miss is a result already counted for this chord is left out of the chord value.
                if(analyzeResultsByNoteOfChord.get(note).size() < results.size()){
                    boolean unmatchedResultFound = false;
                    AnalyzeResult posiblyUnmatchableResult = null;
                    for(AnalyzeResult searchResult:results){
                        if(!analyzeResultsByNoteOfChord.get(note).contains(searchResult)){
                            posiblyUnmatchableResult = searchResult;
                            unmatchedResultFound = true;
                            break;
                        }
                    }
                    // a result without a match of this note may only be missed once per chord
                    if(unmatchedResultFound){
                        if(cepstrumResultUsages.containsKey(posiblyUnmatchableResult)){
                            cepstrumResultUsages.put(posiblyUnmatchableResult,cepstrumResultUsages.get(posiblyUnmatchableResult)+1);
                        } else {
                            cepstrumResultUsages.put(posiblyUnmatchableResult,1);
                        }
                        if(cepstrumResultUsages.get(posiblyUnmatchableResult) > 1){
                            continue;
                        }
                    }
                }
                // add note to chord value list
                if(noteValues[1] != 0){
                    // A note seen by only one of the two origins is accepted once per chord;
                    // further such notes of the chord are skipped.
                    if(noteValues[2]+noteValues[3] < 2){
                        if(badResultsCount > 0){
                            continue;
                        }
                        badResultsCount++;
                    }
                    // Chord value: [0] is the sum of per-note average weights, [1] the number of
                    // accepted notes, and [2] is later set to the share of chord notes accepted.
                    if(possibleChordValues.containsKey(chord)){
                        possibleChordValues.get(chord)[0] = possibleChordValues.get(chord)[0] + (noteValues[0]/noteValues[1]);
                        possibleChordValues.get(chord)[1] += 1;
                    } else {
                        possibleChords.add(chord);
                        possibleChordValues.put(chord,new double[]{noteValues[0]/noteValues[1],1,1,1});
                    }
                }
            }
            // A chord with no accepted note has no entry, and the continue skips the share
            // calculation on the absent entry. The share is accepted notes over chord notes, e.g.
            // 2 of 3 gives 0.667.
            if(possibleChordValues.get(chord) == null){
                possibleChordValues.remove(chord);
                continue;
            }
            // average
            possibleChordValues.get(chord)[2] = possibleChordValues.get(chord)[1]/chord.getNotes().size();
        }

        // sort chords by percentage
        ChordPercentageComparator chordPercentageComparator = new ChordPercentageComparator(possibleChordValues);
        // The comparator is built on possibleChordValues, so all entries are complete before
        // sorting.
        Collections.sort(possibleChords,chordPercentageComparator);


        // Filter out bad chords
        Iterator<Chord> itPossibleChords = possibleChords.iterator();
        while(itPossibleChords.hasNext()){
            Chord chord = itPossibleChords.next();
            // A chord may miss at most one note. Both sides are truncated to whole percent: 2 of 3
            // notes gives 66 against (2*100)/3 = 66 and passes, 3 of 4 gives 75 against 75, and 2
            // of 4 gives 50 and fails.
            if(((int)(possibleChordValues.get(chord)[2]*100)) < (((chord.getNotes().size()-1)*100)/chord.getNotes().size())){
                itPossibleChords.remove();
            }
        }

        if(possibleChords.size() > 0){
            // A chord's score is its share times its weight sum, scaled so the highest scores 100,
            // e.g. scores 2.0 and 1.5 become 100 and 75.
            double highestScore = 0;
            for(Chord chord:possibleChords){
                double value = possibleChordValues.get(chord)[0];
                value = possibleChordValues.get(chord)[2] * value;
                if(value > highestScore){
                    highestScore = value;
                }
            }
            for(Chord chord:possibleChords){
                ChordDetection detection = new ChordDetection();
                detection.setChord(chord);
                double value = possibleChordValues.get(chord)[0];
                // the found perfect chord has 100% detection score, any other lower. it detects by the heaviest one
                detection.setMatchPercentage((int)((possibleChordValues.get(chord)[2] * value)*100/highestScore));
                detections.add(detection);
            }
        }

        return detections;
    }

    // temporary old chord detection implementation
    private List<ChordDetection> analyzeResultsAndDetectChords_OLD(List<AnalyzeResult> results){
        // detected chords
        List<ChordDetection> detections = new ArrayList<>();
        // results detection finder to normalize the weights of the notes
        // results found by chord, note
        // complete result weight, result count
        Map<Chord,Map<Note,double[]>> resultsDetectionFinder = new HashMap<>();
        // results by chord, note
        Map<Chord,Map<Note,List<AnalyzeResult>>> resultsByNote = new HashMap<>();
        // Per-note accumulator: [0] weight sum, [1] match count. Each match is counted once per
        // unit of its origin's priority factor.
        for(List<Chord> lChords:Chords.chordVariations.values()){
            for(Chord chord:lChords){
                Map<Note,double[]> noteSums = new HashMap<>();
                Map<Note,List<AnalyzeResult>> analyzeResultsByNote = new HashMap<>();
                for(Note note:chord.getNotes()){
                    noteSums.put(note,new double[]{0,0});
                    analyzeResultsByNote.put(note,new ArrayList<>());
                }
                resultsDetectionFinder.put(chord,noteSums);
                resultsByNote.put(chord,analyzeResultsByNote);
            }
        }

        // system out analyze results
        if(Settings.dev() && Settings.sysout()) {
            System.out.println("");
            System.out.println("===================================");
            System.out.println("CHORD ANALYZE RESULTS");
            sysoutOriginAnalyzeResults(results, Instances.CHORD_DETECTION);
        }

        for(AnalyzeResult result:results) {
            // quick analyze weight calculation/distribution
            if(result.getFrequencyMatches().size() == 0){
                continue;
            }
            int maxFFTWeightValue = result.getFrequencyMatches().get(0).matches;
            for(Map.Entry<Chord,Map<Note,double[]>> entryChord:resultsDetectionFinder.entrySet()){
                Map<Note,double[]> noteSumsOfChord = entryChord.getValue();
                Map<Note,List<AnalyzeResult>> analyzeResultsByNoteOfChord = resultsByNote.get(entryChord.getKey());
                // loop notes
                for(Map.Entry<Note,double[]> entryNote:noteSumsOfChord.entrySet()){
                    Note note = entryNote.getKey();
                    // get result list of notes
                    List<AnalyzeResult> analyzeResultsOfNote = analyzeResultsByNoteOfChord.get(note);
                    // loop frequency matches
                    for(FrequencyMatch freqMatch:result.getFrequencyMatches()) {
                        // if the frequency match note matches the note of the chord to detect
                        if (note == freqMatch.note) {
                            // Repeating by the priority factor weights origins against each other.
                            // A relevance of 1.0 with factor 1 and 0.5 with factor 2 give 2.0 over
                            // 3, an average of 0.667.
                            for(int i = 0; i < result.getOrigin().getPriorityFactor(); i++){
                                entryNote.getValue()[0] = entryNote.getValue()[0] + ((freqMatch.matches * 1.0) / maxFFTWeightValue);
                                entryNote.getValue()[1] += 1;
                            }
                            if (!analyzeResultsOfNote.contains(result)) {
                                analyzeResultsOfNote.add(result);
                            }
                        }
                    }
                }
            }
        }

        List<Chord> possibleChords = new ArrayList<>();
        Map<Chord,double[]> possibleChordValues = new HashMap<>();
        for(Map.Entry<Chord,Map<Note,double[]>> entryChord:resultsDetectionFinder.entrySet()){
            // loop notes
            Chord chord = entryChord.getKey();
            Map<Note,double[]> noteSumsOfChord = entryChord.getValue();
            Map<Note,List<AnalyzeResult>> analyzeResultsByNoteOfChord = resultsByNote.get(entryChord.getKey());
            Map<AnalyzeResult,Integer> cepstrumResultUsages = new HashMap<>();
            for(Map.Entry<Note,double[]> entryNote:noteSumsOfChord.entrySet()){
                double[] noteValues = entryNote.getValue();
                Note note = entryNote.getKey();
                // if there is no result for this note
                if(analyzeResultsByNoteOfChord.get(note).size() < results.size()){
                    boolean unmatchedResultFound = false;
                    AnalyzeResult posiblyUnmatchableResult = null;
                    for(AnalyzeResult searchResult:results){
                        if(!analyzeResultsByNoteOfChord.get(note).contains(searchResult)){
                            posiblyUnmatchableResult = searchResult;
                            unmatchedResultFound = true;
                            break;
                        }
                    }
                    // a result without a match of this note may only be missed once per chord
                    if(unmatchedResultFound){
                        if(cepstrumResultUsages.containsKey(posiblyUnmatchableResult)){
                            cepstrumResultUsages.put(posiblyUnmatchableResult,cepstrumResultUsages.get(posiblyUnmatchableResult)+1);
                        } else {
                            cepstrumResultUsages.put(posiblyUnmatchableResult,1);
                        }
                        if(cepstrumResultUsages.get(posiblyUnmatchableResult) > 1){
                            continue;
                        }
                    }
                }
                // add note to chord value list
                if(noteValues[1] != 0){
                    if(possibleChordValues.containsKey(chord)){
                        possibleChordValues.get(chord)[0] = possibleChordValues.get(chord)[0] + (noteValues[0]/noteValues[1]);
                        possibleChordValues.get(chord)[1] += 1;
                    } else {
                        possibleChords.add(chord);
                        possibleChordValues.put(chord,new double[]{noteValues[0]/noteValues[1],1,1});
                    }
                }
            }
            if(possibleChordValues.get(chord) == null){
                possibleChordValues.remove(chord);
                continue;
            }
            // average
            possibleChordValues.get(chord)[2] = possibleChordValues.get(chord)[1]/chord.getNotes().size();
        }

        // sort chords by percentage
        ChordPercentageComparator chordPercentageComparator = new ChordPercentageComparator(possibleChordValues);
        Collections.sort(possibleChords,chordPercentageComparator);


        // Filter out bad chords
        Iterator<Chord> itPossibleChords = possibleChords.iterator();
        while(itPossibleChords.hasNext()){
            Chord chord = itPossibleChords.next();
            if(((int)(possibleChordValues.get(chord)[2]*100)) < (((chord.getNotes().size()-1)*100)/chord.getNotes().size())){
                itPossibleChords.remove();
            }
        }

        if(possibleChords.size() > 0){
            for(Chord chord:possibleChords){
                ChordDetection detection = new ChordDetection();
                detection.setChord(chord);
                // The percentage is the mean of the per-note averages times 100. Each detection is
                // also recorded in extractedChords and in prevChords under the attack being
                // analyzed.
                detection.setMatchPercentage((int)((possibleChordValues.get(chord)[0]*100)/possibleChordValues.get(chord)[1]));
                detections.add(detection);
                extractedChords.add(detection.getChord());
                if(!prevChords.containsKey(analyzingAttack)){
                    prevChords.put(analyzingAttack,new HashMap<>());
                }
                prevChords.get(analyzingAttack).put(detection.getChord(),detection.getMatchPercentage());
            }
        }

        return detections;
    }

    // temporary test chord detection implementation
    private List<ChordDetection> analyzeResultsAndDetectChords_TEST(List<AnalyzeResult> results) {
        List<ChordDetection> detections = new ArrayList<>();
        Map<String,ChordDetection> detectionMap = new HashMap<>();

        // priorityCount sums the priority factors of all results; a chord has to match in every
        // result to reach it.
        int priorityCount = 0;
        for(AnalyzeResult result:results){
            priorityCount += result.getPriorityFactor();
            Map<MetaChord,Map<String,Double>> chordScores = new HashMap<>();
            // init mapping
            for(MetaChord chord:Chords.chords.values()){
                Map<String,Double> notes = new HashMap<>();
                chordScores.put(chord,notes);
                for(String note:chord.getNotes()){
                    if(!notes.containsKey(note)){
                        notes.put(note,0.0);
                    }
                }
            }
            // calculate matches
            int maxFFTWeightValue = result.getFrequencyMatches().get(0).matches;
            // Each result must carry at least one frequency match, since its first match is read
            // just above as the divisor.
            for(FrequencyMatch freqMatch:result.getFrequencyMatches()){
                double foundMatchRelevance = (freqMatch.matches * 1.0) / maxFFTWeightValue;
                for(Map<String,Double> chordScore:chordScores.values()){
                    if(chordScore.containsKey(freqMatch.note.getName())){
                        // Per note name, the highest relevance of this result is kept. Names that
                        // are not chord notes are added as well, so they count in the divisor of
                        // the chord average and lower it.
                        if(chordScore.get(freqMatch.note.getName()) < foundMatchRelevance){
                            chordScore.put(freqMatch.note.getName(),foundMatchRelevance);
                        }
                    } else {
                        chordScore.put(freqMatch.note.getName(),foundMatchRelevance);
                    }
                }
            }
            // finalize the chords
            Map<MetaChord,Double> finalChordScores = new HashMap<>();
            Iterator<Map.Entry<MetaChord,Map<String,Double>>> itChordScores = chordScores.entrySet().iterator();
            while(itChordScores.hasNext()){
                Map.Entry<MetaChord,Map<String,Double>> entryChordScore = itChordScores.next();
                MetaChord chord = entryChordScore.getKey();
                Map<String,Double> noteScore = entryChordScore.getValue();
                finalChordScores.put(chord,0d);
                // Only meta chords with an entry in chordVariations can become detections; the
                // others stay at 0 in finalChordScores.
                if(Chords.chordVariations.containsKey(chord.getName())){
                    boolean chordRemoved = false;
                    Iterator<String> itNoteScores = noteScore.keySet().iterator();
                    while(itNoteScores.hasNext()){
                        String note = itNoteScores.next();
                        Double matchScore = noteScore.get(note);
                        // A chord note still at 0 drops the chord for this result only. Its
                        // detection from other results stays, but its counter falls short of
                        // priorityCount.
                        if(matchScore == 0){
                            itChordScores.remove();
                            chordRemoved = true;
                            break;
                        }
                        finalChordScores.put(chord,finalChordScores.get(chord)+matchScore);
                    }
                    // chords with an unmatched note are skipped
                    if(chordRemoved){
                        continue;
                    }
                    finalChordScores.put(chord,(finalChordScores.get(chord)/noteScore.size()));
                    // gather chords
                    ChordDetection chordDetection;
                    if(detectionMap.containsKey(chord.getName())){
                        chordDetection = detectionMap.get(chord.getName());
                    } else {
                        chordDetection = new ChordDetection();
                        detectionMap.put(chord.getName(),chordDetection);
                    }
                    // Score and counter grow by the result's priority factor, so the final
                    // percentage is a factor-weighted mean.
                    chordDetection.setMatchScore(chordDetection.getMatchScore()+(finalChordScores.get(chord) * result.getPriorityFactor()));
                    chordDetection.setMatchCounter(chordDetection.getMatchCounter()+result.getPriorityFactor());
                    chordDetection.setChord(Chords.chordVariations.get(chord.getName()).get(0));
                    chordDetection.setMetaChord(chord);
                }
            }
        }

        // calculate percentage match
        Iterator<Map.Entry<String,ChordDetection>> itDetection = detectionMap.entrySet().iterator();
        while(itDetection.hasNext()){
            Map.Entry<String,ChordDetection> entry = itDetection.next();
            String noteName = entry.getKey();
            ChordDetection detection = entry.getValue();
            // if no counter or value
            if(detection.getMatchCounter() < priorityCount){
                itDetection.remove();
                continue;
            }
            detection.setMatchPercentage((int)((detection.getMatchScore()*100)/detection.getMatchCounter()));
            detections.add(detection);
        }
        return detections;
    }

    // analyzes the results and detects a note
    private List<NoteDetection> analyzeResultsAndDetectNote(List<AnalyzeResult> results){
        // Sums start at -1, not 0, so one full match with factor 1 gives 99 over a count of 1.
        Map<Note,Integer[]> noteSums = new HashMap<>();
        for(Note note:Notes.INSTANCES.values()){
            noteSums.put(note,new Integer[]{-1,0});
        }

        if(Settings.dev() && Settings.sysout()) {
            // system out analyze results
            System.out.println("");
            System.out.println("RESULTS FROM SECOND " + (analyzingAttack / 44100f));
            System.out.println("===================================");
            System.out.println("NOTE ANALYZE RESULTS");
            sysoutOriginAnalyzeResults(results, Instances.NOTE_DETECTION);
        }

        // calculate matches
        for(AnalyzeResult result:results){
            if(result.getFrequencyMatches().size() == 0){
                continue;
            }
            // get frequency match list
            List<FrequencyMatch> frequencyMatches = result.getFrequencyMatches();

            // generate quick weight calculation value to normalize weights in all detection results
            float maxValue = 1;
            if(frequencyMatches.size() > 0 && frequencyMatches.get(0).matches > 0){
                maxValue = frequencyMatches.get(0).matches;
            }
            // for every frequency match
            for(FrequencyMatch freqMatch:frequencyMatches){
                // if a score was given
                if(freqMatch.matches > 0){
                    // determine the score percentage
                    float percentage = freqMatch.matches / maxValue;
                    // get corresponding note
                    Note note = freqMatch.note;
                    // map value
                    if(noteSums.containsKey(freqMatch.note)){
                        for(int i = 0; i < result.getOrigin().getPriorityFactor(); i++) {
                            // The sum is truncated to int on every addition, e.g. -1 + 55.5
                            // becomes 54.
                            noteSums.get(note)[0] = (int)(noteSums.get(note)[0] + percentage * 100);
                            noteSums.get(note)[1] = noteSums.get(note)[1] + 1;
                        }
                    }
                }
            }
        }

        // detect if higher note frequencies appear in the most significant frequency matches
        if(boostOvertones) {
            for(Note highNote:noteSums.keySet()) {
                for (Note lowNote : noteSums.keySet()) {
                    if(highNote == lowNote){
                        continue;
                    }
                    // if a note matches one of the frequencies of the other note
                    for (int i = 0; i < highNote.getFrequencies().length; i++) {
                        if (lowNote.getFrequency() > highNote.getFrequencies()[i] - 1 &&
                                lowNote.getFrequency() < highNote.getFrequencies()[i] + 1) {
                            // if the matching note scores above the minimum percentage but below the other note,
                            // add the score of the other note to it
                            // if it's an equal note, skip this step, if equal notes are not to be boosted
                            if(noteSums.get(highNote)[1] > 0 && noteSums.get(lowNote)[1] > 0 &&
                                    (noteSums.get(lowNote)[0] / noteSums.get(lowNote)[1]) > boostOvertonesMinPercentage
                                    && (noteSums.get(lowNote)[0] / noteSums.get(lowNote)[1]) <
                                    (noteSums.get(highNote)[0] / noteSums.get(highNote)[1])
                                    && (boostOvertonesBoostEqualNotes || !highNote.getName().equals(lowNote.getName())) ) {
                                noteSums.get(lowNote)[0] = noteSums.get(lowNote)[0] + noteSums.get(highNote)[0];
                                noteSums.get(lowNote)[1] = noteSums.get(lowNote)[1] + noteSums.get(highNote)[1];
                            }
                        }
                    }
                }
            }
        }

        // filter results
        return filterResults(noteSums);
    }

    // calculates the sustaining factor between a given note and the last note, the percentage of the attack and the next note
    private double calcSustainFactor(Note note){
        // Searches stored attacks newest first for one whose prevNotes holds the note or its next
        // or last octave. It returns 0 for a null note or when no attack does.
        if(note != null){
            for(int i = attacks.size()-1; i >= 0; i--){
                int attack = attacks.get(i);
                if(prevNotes.get(attack) != null && (prevNotes.get(attack).get(note) != null ||
                (note.getNextOctave() != null && prevNotes.get(attack).get(note.getNextOctave()) != null) ||
                (note.getLastOctave() != null && prevNotes.get(attack).get(note.getLastOctave()) != null))){
                    return (double) attack / analyzingAttack;
                }
            }
        }
        return 0d;
    }

    // config detection
    private void configure(){
        // the attack to look at
        lookAtFrame = Settings.getInt("LOOK_AT_FRAME");
        // method of detecting an attack in the audio
        scanForAttack = Settings.getProperty("SCAN_FOR_ATTACK");
        // frame offset to detect sustaining notes in
        sustainingNoteFrameSize = Settings.getInt("AUDIO_ANALYZER.SUSTAINING_NOTE_FRAME_SIZE");
        // a number of frames after an attack to create a new attack.
        scanForAttackFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK");
        // the count of frames to skip in order to create a new attack frame.
        scanForAttackFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS");
        // the frame size in bins to find a peak in at a certain attack
        scanForAttackFrameSize = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE");
        // the frame offset to skip in order to start storing frames before the found attack.
        scanForAttackSustainOffset = Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
        // downsample factor to reduce frame size for faster attack calculation
        scanForAttackDownsampleFactor = Settings.getInt("SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR");
        // thread pool size to process attack scans
        scanForAttackThreadPoolSize = Settings.getInt("SCAN_FOR_ATTACK_THREAD_POOL_SIZE");
        // a number of frames after an attack to create a new attack.
        scanForAttackByAmplitudeFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK");
        // the count of frames to skip in order to create a new attack frame.
        scanForAttackByAmplitudeFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS");
        // the frame size in bins to find a peak in at a certain attack
        scanForAttackByAmplitudeFrameSize = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE");
        // if enabled, filters the lower octaves when detecting notes
        filterLowerEqualNoteMatches = Settings.getBoolean("AUDIO_ANALYZER.FILTER_LOWER_EQUAL_NOTE_MATCHES");
        // if enabled, boosts notes which are overtones of each other
        boostOvertones = Settings.getBoolean("BOOST_OVERTONES");
        // minimum average percentage a note needs to be boosted by an overtone match
        boostOvertonesMinPercentage = 75d;
        // if enabled, also boosts notes with equal note names
        boostOvertonesBoostEqualNotes = Settings.getBoolean("BOOST_EQUAL_NOTE");
        // if enabled, the lower frequency level is also added as prev detected notes as one level lower as the current note level
        addLowerFrequencyLevelToPrevNotes = Settings.getBoolean("AUDIO_ANALYZER.ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES");
        // required percentage, when a note match is classified as good enough to not stick to previously stated note matches
        highMatchingNotePercentage = Settings.getDouble("AUDIO_ANALYZER.HIGH_MATCHING_NOTE_PERCENTAGE");
        // percentage of the current detected notes that should be added to the previous detected notes
        lowerFrequencyLevelPercentage = Settings.getInt("AUDIO_ANALYZER.LOWER_FRQUENCY_LEVEL_PERCENTAGE");
        // required score for a single note to be accepted as an analyze result
        requiredAnalyzeScore = Settings.getInt("AUDIO_ANALYZER.REQUIRED_ANALYZE_SCORE");
        // required percentage for a single note to be accepted as an analyze result
        requiredNotePercentage = Settings.getDouble("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE");
        // set extreme mode
        if(Settings.getDetectionLevel() != DetectionLevel.Level4){
            // Only Level4 turns on extreme mode, which makes analyze step through fixed frame
            // offsets instead of scanning for attacks.
            disableExtremeMode();
        } else {
            enableExtremeMode();
        }
    }

    // detects a chords at given frame
    private List<ChordDetection> detectChord(AudioData audioData, int frame) throws InterruptedException, ExecutionException {
        // Returns an empty list when chord detection is off. Chords are evaluated only when the
        // last result in the list has a positive first match.
        List<ChordDetection> detectedChords = new ArrayList<>();
        if (detectChords) {
            MultiThreadingProcessor multiThreadingProcessor = new MultiThreadingProcessor();
            List<MultiThreadingProcessor.Task> tasks = new ArrayList<>();
            tasks.add(new DetectChordTask(frame, audioData));
            tasks.add(new DetectChordAltTask(frame, audioData));
            List<AnalyzeResult> analyzeResults = (List<AnalyzeResult>)multiThreadingProcessor.execute(tasks);

            // if results are found
            if(analyzeResults.get(analyzeResults.size()-1).getFrequencyMatches().size() > 0 &&
                    analyzeResults.get(analyzeResults.size()-1).getFrequencyMatches().get(0).matches > 0) {
                detectedChords.addAll(analyzeResultsAndDetectChords_NEW(analyzeResults));
                if(detectedChords.size() > 0) {
                    double time = frame/audioData.getSampleRate();
                    if (Settings.dev()) {
                        System.out.println("=========================================================");
                        System.out.println("DETECTED CHORDS at " + time + " / FRAMEINDEX: " + frame);
                        System.out.println("=========================================================");
                        for (ChordDetection chordDetection : detectedChords) {
                            System.out.println(chordDetection.getChord().getName() + ": " + chordDetection.getMatchPercentage() + "% match");
                        }
                    }
                }
            }
        }
        return detectedChords;
    }

    static AnalyzeResult analyzeChordByFFT(AudioData audioData, int frame) {
        return FFTAnalyzer.getInstance(Instances.CHORD_DETECTION).analyze(audioData,frame,null);
    }

    static AnalyzeResult analyzeChordByCepstrum(AudioData audioData, int frame) {
        return CepstrumAnalyzer.getInstance(Instances.CHORD_DETECTION).analyze(audioData,frame);
    }

    // detects noise
    private void detectNoise(AudioInput audioInput, double[] audioData){
        // Minimums are reset to 0 first because the cepstrum pass only raises them and the
        // magnitude threshold is compared with the previous value.
        ArrayList<Noise> allNoises = new ArrayList<>();
        // set note magnitudes to 0
        for(Note note:Notes.INSTANCES.values()){
            note.setMinMagnitude(0);
            note.setMinCep(0);
        }
        // store all magnitudes
        List<Map<Note,Double>> matchFrequencies = new ArrayList<>();
        // Steps 4096 frames; each window, BINS frames for the cepstrum, lies fully inside
        // FRAMES_REQUIRED_FOR_NOISE_DETECTION; with 44100 and BINS 8192 that is 9 windows,
        // starting at 0 through 32768.
        for(int i = 0; (i+Settings.getInt("BINS")) <= FRAMES_REQUIRED_FOR_NOISE_DETECTION; i+=4096){
            Map<Note,Double> frameMap = new HashMap<>();
            for(Note note:Notes.INSTANCES.values()){
                frameMap.put(note,0d);
            }
            matchFrequencies.add(frameMap);

            double[] extractedFrames = SampleModifier.extractMultifiedFramesToTransformSimple(
                    i, 44100, audioInput.getAudioData().getAudioData(),4096);
            // apply smoothing (peak dampening) filter to frames
            extractedFrames = SampleModifier.smoothPeaks(extractedFrames);
            // apply zero padding filter to frames
            extractedFrames = SampleModifier.zeroPad(extractedFrames);
            // perform fft
            Complex[] complexFFT = FFTAnalyzer.getInstance(Instances.DEFAULT).processFourierTransformation(extractedFrames);
            // extract magnitudes and match notes
            List<Magnitude> magnitudes = FFTAnalyzer.getInstance(Instances.DEFAULT).extractMagnitudes(complexFFT,audioInput.getAudioData().getSampleRate(),1);
            Map<Note,FrequencyMatch> matches = FFTAnalyzer.getInstance(Instances.DEFAULT).calcMatches(magnitudes, 44100);
            // fill with max

            Set<Note> setNote = matches.keySet();
            Iterator<Note> itNote = setNote.iterator();
            while (itNote.hasNext()) {
                Note key = itNote.next();
                FrequencyMatch match = matches.get(key);
                // Within a window each note keeps its largest magnitude; matches without a
                // magnitude are ignored.
                if(match.magnitude != null && match.magnitude.value > frameMap.get(key)){
                    frameMap.put(key,match.magnitude.value);
                }
            }

            // extract ceps
            double[] ceps = CepstrumAnalyzer.getInstance(Instances.DEFAULT).extractCeps(audioInput.getAudioData(),i);
            List<Integer> peaks = CepstrumAnalyzer.getInstance(Instances.DEFAULT).extractHighestCeps(ceps, audioInput.getAudioData().getSampleRate(),
                    null,null,null);
            Map<Note,FrequencyMatch> matchesCep = CepstrumAnalyzer.getInstance(Instances.DEFAULT).extractFrequencyMatches(peaks,
                    audioInput.getAudioData().getSampleRate());
            // fill with max
            Set<Note> setNoteCep = matchesCep.keySet();
            Iterator<Note> itNoteCep = setNoteCep.iterator();
            while (itNoteCep.hasNext()) {
                Note key = itNoteCep.next();
                FrequencyMatch match = matchesCep.get(key);
                // The cepstrum minimum becomes the largest value seen in any window.
                if(match.cep > key.getMinCep()){
                    key.setMinCep(match.cep);
                }
            }
        }
        Map<Note,double[]> averageValue = new HashMap<>();
        // init average Value map
        for(Note note:Notes.INSTANCES.values()){
            averageValue.put(note,new double[]{0,0});
        }
        // fill initiated averageValue map with matchingFrequencies
        for(Map<Note,Double> map:matchFrequencies){
            Set<Note> setNote = map.keySet();
            Iterator<Note> itNote = setNote.iterator();
            while (itNote.hasNext()) {
                Note key = itNote.next();
                Double magValue = map.get(key);
                // Only windows where the note had a magnitude enter its average.
                if(magValue > 0){
                    averageValue.get(key)[0] += magValue;
                    averageValue.get(key)[1] += 1;
                }
            }
        }
        // loop all averageValue values and add to the note min values to signal minimum needed volume to determine the note
        Set<Note> setMatchFreqs = averageValue.keySet();
        Iterator<Note> itMatchFreqs = setMatchFreqs.iterator();
        while (itMatchFreqs.hasNext()) {
            Note key = itMatchFreqs.next();
            double[] data = averageValue.get(key);
            // A note with no magnitude in any window gives 0/0 = NaN; the comparison below is then
            // false and its minimum stays 0.
            double calcAverage = data[0]/data[1];

            if(key.getMinMagnitude() < calcAverage) {
                // The threshold sits 10% above the average, e.g. 2.0 gives 2.2.
                key.setMinMagnitude(calcAverage * 1.1);
            }
        }
    }

    // detects note on given frame
    private List<NoteDetection> detectNote(AudioData audioData, int frame) throws InterruptedException, ExecutionException {
        // Runs cepstrum, autocorrelation and FFT analysis at the same frame in parallel. Notes are
        // evaluated only when the last result in the list has a positive first match.
        List<NoteDetection> detectedNote = new ArrayList<>();
        MultiThreadingProcessor multiThreadingProcessor = new MultiThreadingProcessor();
        List<MultiThreadingProcessor.Task> tasks = new ArrayList<>();
        tasks.add(new DetectNoteTask(frame, audioData));
        tasks.add(new DetectNoteAltTask(frame, audioData));
        tasks.add(new DetectNoteLastTask(frame, audioData));
        List<AnalyzeResult> analyzeResults = (List<AnalyzeResult>)multiThreadingProcessor.execute(tasks);
        // if results are found
        if(analyzeResults.get(analyzeResults.size()-1).getFrequencyMatches().size() > 0 &&
                analyzeResults.get(analyzeResults.size()-1).getFrequencyMatches().get(0).matches > 0) {
            detectedNote.addAll(analyzeResultsAndDetectNote(analyzeResults));
            if(detectedNote.size() > 0) {
                double time = frame/audioData.getSampleRate();
                if (Settings.dev()) {
                    System.out.println("=========================================================");
                    System.out.println("DETECTED NOTES at " + time + " / FRAMEINDEX: " + frame);
                    System.out.println("=========================================================");
                    extractedNotes.add(detectedNote.get(0).getNote());
                    for (NoteDetection noteDetection : detectedNote) {
                        System.out.println(noteDetection.getNote().getName() + noteDetection.getNote().getLevel()
                                + "(" + noteDetection.getNote().getFrequency() + "Hz): " + noteDetection.getMatchPercentage() + "% match");
                    }
                }
            }
        }
        return detectedNote;
    }

    static AnalyzeResult analyzeNoteByCepstrum(AudioData audioData, int frame) {
        return CepstrumAnalyzer.getInstance(Instances.NOTE_DETECTION).analyze(audioData,frame);
    }

    static AnalyzeResult analyzeNoteByAutocorrelation(AudioData audioData, int frame) {
        return AutocorrelationAnalyzer.getInstance(Instances.NOTE_DETECTION).extractNote(audioData,frame);
    }

    static AnalyzeResult analyzeNoteByFFT(AudioData audioData, int frame) {
        return FFTAnalyzer.getInstance(Instances.NOTE_DETECTION).analyze(audioData,frame,null);
    }

    // filters chord detections at set chord detection index
    private void filterChordDetections(Detection detection){
        List<NoteDetection> results = detection.getNoteDetections();
        Map<Note,Integer> possibleNotes = new HashMap<>();
        int attackIndex = attacks.indexOf(detection.getAttack());
        // store all notes from results
        if(results != null){
            for(NoteDetection res:results){
                possibleNotes.put(res.getNote(),res.getMatchPercentage());
            }
        }
        List<ChordDetection> chordDetections = detection.getChordDetections();
        Map<String,Integer> scoreNames = new HashMap<>();
        // save chord counters
        int maxCount = 0;
        String maxString = null;
        // save note count of the best matching chords
        int lowestNotes = 0;
        int bestMatch = 0;
        for(ChordDetection chord:chordDetections){
            // One final chord detection makes this detection return unchanged; at that point only
            // local counters have been touched.
            if(chord.isFinal()){
                return;
            }
            if(scoreNames.containsKey(chord.getChord().getName())){
                scoreNames.put(chord.getChord().getName(),scoreNames.get(chord.getChord().getName())+1);
            } else {
                scoreNames.put(chord.getChord().getName(),1);
            }
            if(scoreNames.get(chord.getChord().getName()) > maxCount){
                maxCount = scoreNames.get(chord.getChord().getName());
                maxString = chord.getChord().getName();
            }
            if(chord.getMatchPercentage() >= bestMatch){
                bestMatch = chord.getMatchPercentage();
                lowestNotes = chord.getChord().getNotes().size() <= lowestNotes ? lowestNotes : chord.getChord().getNotes().size();
            }
        }
        // store max possible notes
        Map<ChordDetection,Integer> chordsNotDisabled = new HashMap<>();
        int maxNotes = 0;
        // detect and filter

        for(ChordDetection cd:chordDetections){
            Chord chord = cd.getChord();
            Note rootNote = chord.getBassNote();
            // if bass note has a level raised
            if(rootNote.getLevel() > 1){
                rootNote = Notes.INSTANCES.get(rootNote.getName()+"1");
            }
            if(!noteChordNameScore.containsKey(rootNote)){
                noteChordNameScore.put(rootNote,new HashMap<>());
                noteChordScore.put(rootNote,new HashMap<>());
            }
            if(!noteChordNameScore.get(rootNote).containsKey(chord.getName())){
                noteChordNameScore.get(rootNote).put(chord.getName(),0);
            }
            if(!noteChordScore.get(rootNote).containsKey(chord)){
                noteChordScore.get(rootNote).put(chord,0);
            }
            // Each ChordDetection object adds to the score tables once, although this method runs
            // again on the same detection in later filter passes.
            if(!noteChordScoreDetections.contains(cd)) {
                noteChordScoreDetections.add(cd);
                noteChordNameScore.get(rootNote).put(chord.getName(), noteChordNameScore.get(rootNote).get(chord.getName()) + cd.getMatchPercentage());
                noteChordScore.get(rootNote).put(chord, noteChordScore.get(rootNote).get(chord) + cd.getMatchPercentage());
            }

            // only run when not final
            if(!cd.isFinal()) {
                // disable all bad detections
                if(cd.getMatchPercentage() < (bestMatch*0.75)){
                    cd.setDisabled(true);
                }
                // count enabled
                if(!cd.isDisabled()) {
                    int countNotes = 0;
                    // count contained notes
                    for (Note note : chord.getNotes()) {
                        if (possibleNotes.containsKey(note)) {
                            countNotes++;
                        }
                    }
                    chordsNotDisabled.put(cd,countNotes);
                    if(countNotes > maxNotes){
                        maxNotes = countNotes;
                    }
                }
            }
        }
        // disable chords with less notes
        for(ChordDetection cd:chordsNotDisabled.keySet()){
            // Only enabled chords with the most matched notes stay enabled; a tie keeps all of
            // them.
            if(!cd.isFinal() && chordsNotDisabled.get(cd) < maxNotes){
                cd.setDisabled(true);
            }
        }
    }

    // filters detections
    private void filterDetections() {
        // set to index, where to start filtering chords
        int resetFilterChordsFromAttackIndex = filterChordsFromAttackIndex;
        // filter
        whileFilterChordsFromAttackIndex:
        while(resetFilterChordsFromAttackIndex < attacks.size()){
            // get current detection of current filterChordsFromAttackDetection
            Detection currentDetection = detections.get(attacks.get(resetFilterChordsFromAttackIndex));
            // Each pass takes the attack at resetFilterChordsFromAttackIndex as the start. It sums
            // chord match percentages by chord name over every detection within 11000 frames after
            // it, about 0.25 s at 44100 Hz. shouldEnd becomes the index of the first attack more
            // than 5000 frames (about 0.11 s) after the start, even if that attack lies beyond the
            // 11000 window. It is both the condition for filtering and the next start.
            Map<String,Integer> matchedChordNames = new HashMap<>();
            Map<Detection,Map<String,Integer>> detectionNameScores = new HashMap<>();
            int shouldEnd = resetFilterChordsFromAttackIndex;
            // find best chord match and filter until done
            Chord bestMatchingChord = null;
            int scanIndex = resetFilterChordsFromAttackIndex;
            for(; scanIndex < attacks.size(); scanIndex++){
                // get current detection
                Detection comparingDetection = detections.get(attacks.get(scanIndex));
                if(shouldEnd == resetFilterChordsFromAttackIndex && attacks.get(scanIndex) > (attacks.get(resetFilterChordsFromAttackIndex)+5000)){
                    shouldEnd = scanIndex;
                }
                // if attack is too far away of the currentChordAttack, stop loop
                if(comparingDetection.getAttack() > (currentDetection.getAttack()+11000)){
                    break;
                }
                // store all chord names of current to filter
                if(!detectionNameScores.containsKey(comparingDetection)){
                    detectionNameScores.put(comparingDetection,new HashMap<>());
                }
                // generate scores to find best matching chord for filtering
                for(ChordDetection cDetection:comparingDetection.getChordDetections()){
                    Chord chord = cDetection.getChord();
                    if(matchedChordNames.containsKey(chord.getName())){
                        matchedChordNames.put(chord.getName(),matchedChordNames.get(chord.getName())+cDetection.getMatchPercentage());
                    } else {
                        matchedChordNames.put(chord.getName(),cDetection.getMatchPercentage());
                    }
                    // map to detection to filter
                    if(detectionNameScores.get(comparingDetection).containsKey(chord.getName())){
                        detectionNameScores.get(comparingDetection).put(chord.getName(),detectionNameScores.get(comparingDetection).get(chord.getName())+cDetection.getMatchPercentage());
                    } else {
                        detectionNameScores.get(comparingDetection).put(chord.getName(),cDetection.getMatchPercentage());
                    }
                    // Every increase of a name's total is compared with the current best, so
                    // bestMatchingChord always holds a name with the highest running total; ties
                    // keep the earlier one.
                    if(bestMatchingChord == null || matchedChordNames.get(chord.getName()) > matchedChordNames.get(bestMatchingChord.getName())){
                        bestMatchingChord = chord;
                    }
                }
            }
            // all attacks have been scanned
            if(scanIndex >= attacks.size()){
                // scanIndex equal to the size means the scan ran off the end. Setting it to 0
                // makes lastIndex the final attack, and the pass then filters to the end without
                // moving filterChordsFromAttackIndex, so a later call covers the same attacks
                // again.
                scanIndex = 0;
            }

            // if filtering is to be done and chords present
            if(shouldEnd != resetFilterChordsFromAttackIndex){
                // set end to the last scanned attack or to the last attack
                int lastIndex = scanIndex <= 0 ? attacks.size()-1 : scanIndex;
                // filter chords
                previousDetectionFiltering:
                for(int i = resetFilterChordsFromAttackIndex; i <= lastIndex; i++){
                    // get current detection
                    Detection comparingDetection = detections.get(attacks.get(i));
                    // scanIndex is the first attack beyond the 11000 window and was not summed.
                    // Filtering stops before it and the persistent start moves to shouldEnd. Every
                    // detection filtered before this point was scanned, so its chord names are in
                    // matchedChordNames and bestMatchingChord is set.
                    if(scanIndex > 0 && i == scanIndex){
                        // filtered from this point, so start from here
                        filterChordsFromAttackIndex = shouldEnd;
                        break previousDetectionFiltering;
                    }
                    for(ChordDetection chordDetection:comparingDetection.getChordDetections()){
                        Chord chord = chordDetection.getChord();
                        // Final detections are never changed. Others are disabled below 75% of the
                        // best window total, e.g. best 300 gives a bar of 225. Otherwise they are
                        // enabled again, which undoes a disable from an earlier pass before
                        // filterChordDetections applies its own checks.
                        if(!chordDetection.isFinal()) {
                            // disable all detections that have value below a max of 25% less of the best chord match
                            if(matchedChordNames.get(chord.getName()) < (matchedChordNames.get(bestMatchingChord.getName())*0.75)){
                                chordDetection.setDisabled(true);
                                continue;
                            }
                            chordDetection.setDisabled(false);
                        }
                    }
                    // filter detections in acceptable distances
                    filterChordDetections(comparingDetection);
                }
                // set next filterChordsFromAttackIndex value from current or max increment
                resetFilterChordsFromAttackIndex = shouldEnd <= resetFilterChordsFromAttackIndex ? resetFilterChordsFromAttackIndex+1 : shouldEnd;
                // shouldEnd is above the start here, so the next pass starts at shouldEnd.
                continue whileFilterChordsFromAttackIndex;
            }
            // No attack lies more than 5000 frames past the start yet, so filtering waits for
            // later attacks.
            break;
        }

        // set final on detections that are over 1 second too old
        for(int i = attacks.size()-2; i > 0; i--){
            Detection detection = detections.get(attacks.get(i));
            // if detection is 1 second too old, set final
            if((attacks.get(attacks.size()-1) - detection.getAttack()) > 44000){
                for(ChordDetection chordDetection:detection.getChordDetections()){
                    if(!chordDetection.isFinal()) {
                        chordDetection.setFinal(true);
                    } else {
                        // if chord detection is final, stop filtering
                        return;
                    }
                }
            }
        }
    }

    // find other sustaining notes besides the best note, from the previous and current detection
    private List<NoteDetection> filterResults(Map<Note,Integer[]> results){
        Note bestNote = null;
        List<NoteDetection> noteDetections = new ArrayList<>();

        // find lower octaves that have been previously found for ongoing notes
        Iterator<Map.Entry<Note,Integer[]>> itNoteSums = results.entrySet().iterator();
        // Notes below the required score are removed from the caller's map. So are notes whose
        // name one level up was stored for the latest stored attack, which precedes the current
        // one because the current attack is appended after detection. NoteDetection.setResults and
        // prevNotes receive this filtered map.
        while(itNoteSums.hasNext()){
            Map.Entry<Note,Integer[]> entry = itNoteSums.next();
            Note note = entry.getKey();
            Note nextLowerNote = Notes.INSTANCES.get(note.getName() + (note.getLevel()+1));
            if(hasEnoughScore(entry.getValue())) {
                // see if note is not previously detected to see if it is a possible higher octave
                if (nextLowerNote != null && attacks.size() > 0 &&
                        prevNotes.get(attacks.get(attacks.size()-1)) != null &&
                        prevNotes.get(attacks.get(attacks.size()-1)).containsKey(nextLowerNote)) {
                    itNoteSums.remove();
                    continue;
                }
            } else {
                // remove note from results
                itNoteSums.remove();
            }
        }

        // detect if a note is sustaining or is brand new
        boolean newHighMatchingNoteExist = newHighMatchingNoteExist(results);
        // select best matching note
        for (Map.Entry<Note,Integer[]> entry:results.entrySet()) {
            // The best note is the one with the higher integer average, and notes below minLevel
            // never replace it. Without a new high match, a later note is only considered when its
            // sustain factor does not exceed the current best's.
            Note note = entry.getKey();
            // if there is a high matching note that is definitely not the same as previous,
            // don't check for sustaining notes but look for the best matching not sustaining note
            // currently ongoing notes will be skipped if it is also detected as an overall matching note
            if(newHighMatchingNoteExist && isSustainingNote(entry.getKey())){
                continue;
            }
            // don't check other notes when they are sorted out before
            if(!newHighMatchingNoteExist && bestNote != null){
                double prevNoteSustainFactor = calcSustainFactor(bestNote);
                double currentNoteSustainFactor = calcSustainFactor(note);
                if(!(prevNoteSustainFactor >= currentNoteSustainFactor)){
                    continue;
                }
            }
            // select note by higher matching score and increase level depending on octaves, if higher match
            bestNote = bestNote == null || entry.getValue()[0]/entry.getValue()[1] > results.get(bestNote)[0]/results.get(bestNote)[1] ?
                    entry.getKey().getLevel() < minLevel ? bestNote : entry.getKey() : bestNote;
        }
        // select next higher available note level of previously chosen level for best note match
        for (Map.Entry<Note,Integer[]> entry:results.entrySet()) {
            // Moves the best note to the highest level with the same name at or above minLevel,
            // since each replacement raises the level. With no best note yet, the first entry at
            // or above minLevel in iteration order starts this.
            if(bestNote == null || (bestNote.getName().equals(entry.getKey().getName()) && bestNote.getLevel() < entry.getKey().getLevel())) {
                if(entry.getKey().getLevel() >= minLevel) {
                    bestNote = entry.getKey();
                }
            }
        }
        // add note detection
        if(bestNote != null) {
            // Percentages are integer averages of the -1-based sums.
            NoteDetection detection = new NoteDetection();
            detection.setResults(results);
            detection.setNote(bestNote);
            // make percentage relative to total current results
            detection.setMatchPercentage(results.get(bestNote)[0]/results.get(bestNote)[1]);
            // add best note results map
            detection.setBestDetection(true);
            noteDetections.add(detection);

            for(Map.Entry<Note,Integer[]> e: results.entrySet()){
                Note note = e.getKey();
                Integer[] value = e.getValue();
                // skip notes with the name of the best note if enabled
                if(filterLowerEqualNoteMatches && note.getName().equals(bestNote.getName())){
                    continue;
                }
                if(note == bestNote || note == null){
                    continue;
                }
                // make percentage relative to total current results
                // add note detection of note results
                NoteDetection nd = new NoteDetection();
                nd.setMatchPercentage(value[0]/value[1]);
                nd.setNote(note);
                // keep enabled
                nd.setDisabled(false);
                noteDetections.add(nd);
            }
        }

        // disable all higher note detections for a lower one with the same note
        for(NoteDetection nd:noteDetections){
            for(NoteDetection nd2:noteDetections){
                if(nd.getNote() != null && nd2.getNote() != null){
                    if(nd.getNote().getName().equals(nd2.getNote().getName()) && nd.getNote().getLevel() > nd2.getNote().getLevel()){
                        nd.setDisabled(false);
                        nd2.setDisabled(true);
                    }
                }
            }
        }

        // store results in prev results list
        if(results.size() > 0){
            prevNotes.put(analyzingAttack,new HashMap<>());
            Iterator<Map.Entry<Note,Integer[]>> itResults = results.entrySet().iterator();
            while(itResults.hasNext()){
                Map.Entry<Note,Integer[]> entry = itResults.next();
                Note note = entry.getKey();
                Integer[] value = entry.getValue();
                prevNotes.get(analyzingAttack).put(note,value[0]/value[1]);
                // store lower octave equal level
                if(addLowerFrequencyLevelToPrevNotes) {
                    if (note.getLowerFrequencyNotes().size() > 0) {
                        // The last entry of getLowerFrequencyNotes gets the same average, unless
                        // that note already has its own.
                        Note lowest = note.getLowerFrequencyNotes().get(note.getLowerFrequencyNotes().size() - 1);
                        if (!prevNotes.get(analyzingAttack).containsKey(lowest)) {
                            prevNotes.get(analyzingAttack).put(lowest, value[0] / value[1]);
                        }
                    }
                }
            }
        }

        return noteDetections;
    }

    // fusions new chord detections with already existing ones, keeping the higher match percentage
    private Collection<? extends ChordDetection> fusionChordDetections(List<ChordDetection> chordDetections, List<ChordDetection> newChordDetections) {
        // fusion detections and return
        for(ChordDetection newCD:newChordDetections){
            // search for existing detections by chord and note
            boolean chordExists = false;
            // Chords are compared by identity. The first list is changed in place and returned.
            for(ChordDetection prevCD:chordDetections){
                if(newCD.getChord() == prevCD.getChord()){
                    chordExists = true;
                    // keep the higher percentage
                    if(prevCD.getMatchPercentage() < newCD.getMatchPercentage()){
                        prevCD.setMatchPercentage(newCD.getMatchPercentage());
                    }
                    break;
                }
            }
            if(!chordExists){
                chordDetections.add(newCD);
            }
        }
        return chordDetections;
    }

    // returns the best chord for given detection, by previous detections chord
    private Chord getBestChord(ChordDetection detection){
        // best chord by previous occurrence
        Chord prevChord = null;
        // get chord by previous detections
        if(noteChordScore.containsKey(detection.getChord().getBassNote())){
            // Picks the chord with the highest accumulated score under this bass note; ties keep
            // the first found in HashMap order.
            Map<Chord,Integer> possibleChords = noteChordScore.get(detection.getChord().getBassNote());
            for(Chord candidate:possibleChords.keySet()){
                if(prevChord == null || possibleChords.get(candidate) > possibleChords.get(prevChord)) {
                    prevChord = candidate;
                }
            }
        }
        // if no chord is found, by previous detections, use given detection chord as final solution
        if(prevChord == null){
            prevChord = detection.getChord();
        }
        return prevChord;
    }

    // determines if the given noteScore has enough detections in total
    private boolean hasEnoughScore(Integer[] noteScore){
        // The average uses integer division and must be strictly above requiredNotePercentage.
        // Notes that never matched have a count of 0, so requiredAnalyzeScore must be at least 1
        // for the left side to stop that division.
        return noteScore[1] >= requiredAnalyzeScore && noteScore[0]/noteScore[1] > requiredNotePercentage;
    }

    // checks if a previous detected note is still appearing
    private boolean isSustainingNote(Note note){
        // Any stored attack less than sustainingNoteFrameSize frames before the analyzed one
        // counts. Only the name is compared, so the note at any octave counts as sustaining.
        Iterator<Map.Entry<Integer,Map<Note,Integer>>> it = prevNotes.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<Integer,Map<Note,Integer>> entry = it.next();
            int storedAttack = entry.getKey();
            Map<Note,Integer> notes = entry.getValue();
            // if previous detection is within n frames range
            if((analyzingAttack - storedAttack) < sustainingNoteFrameSize){
                Iterator<Note> itNotes = notes.keySet().iterator();
                while(itNotes.hasNext()){
                    Note key = itNotes.next();
                    if(note.getName().equals(key.getName())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One second is sampleRate frames. An attack with less than a full second after it always
     * counts as loud enough. Within the first second, the mean absolute amplitude of the following
     * second must exceed 30% of the average volume. Later on, the second before the attack decides
     * instead.
     */
    private boolean loudEnough(int currentAttack, AudioData audioData) {
        boolean loudEnough = true;
        int distance = (int)audioData.getSampleRate();
        if(currentAttack + distance >= audioData.getAudioData().length){
            return true;
        }
        // loudness in the following second
        float loudness = 0f;
        for(int i = 0; i < distance; i++){
            loudness += Math.abs(audioData.getAudioData()[i + currentAttack]);
        }
        loudness = loudness / distance;
        // check if loudness is at least 30% of the audio data loudness
        if(currentAttack - distance <= 0){
            if(loudness > audioData.getAverageVolume() * 0.3){
                return loudEnough;
            }
            return false;
        }
        loudness = 0f;
        for(int i = 0; i < distance; i++){
            loudness += Math.abs(audioData.getAudioData()[i + currentAttack - distance]);
        }
        loudness = loudness / distance;
        // check if loudness is at least 30% of the audio data loudness
        if(loudness > audioData.getAverageVolume() * 0.3){
            return loudEnough;
        }
        return false;
    }
    // checks if a note is high match, thus meaning should be detected as a new note
    private boolean newHighMatchingNoteExist(Map<Note,Integer[]> results) {
        // The integer average is taken before the cast, e.g. 179/2 gives 89, below a threshold of
        // 89.5.
        Iterator<Map.Entry<Note,Integer[]>> itResults = results.entrySet().iterator();
        while(itResults.hasNext()) {
            Map.Entry<Note, Integer[]> entry = itResults.next();
            if (!isSustainingNote(entry.getKey()) &&
                    (double) (entry.getValue()[0] / entry.getValue()[1]) >= highMatchingNotePercentage) {
                return true;
            }
        }
        return false;
    }

    // resets detections
    private void resetDetections(){
        // reset everything
        attacks.clear();
        // Also drops a loaded JSON analysis, so analyze goes back to live detection.
        prevNotes.clear();
        prevChords.clear();
        extractedChords.clear();
        extractedNotes.clear();
        detections.clear();
        noteChordNameScore.clear();
        noteChordScoreDetections.clear();
        filterChordsFromAttackIndex = 0;
        noteChordScore.clear();
        // reset json analysis
        resetFullAnalysis();
        // set from json file to false
        fromJSONFile = false;
    }

    // scan audio for an attack
    private int scanForNextAttack(AudioData audioData, int lastAttack) throws InterruptedException, ExecutionException {
        float[] audio = audioData.getAudioData();
        // the lower threshold has to be compensated with the offset to be able to add the offset from any attack
        int limit = audioData.getAudioData().length - Settings.getInt("BINS") - Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
        int minLimit = 4500;
        List<Double> sumsToCompare = new ArrayList<>();
        List<Double> meansToCompare = new ArrayList<>();
        Map<Integer,Scan> storedScans = new HashMap<>();
        // Scanning never starts before frame 4500, about 0.1 s at 44100 Hz, whatever lastAttack
        // is. The stop flag is checked on every step, so stop() ends the scan with -1.
        for (int i = lastAttack <= minLimit ? minLimit : lastAttack; i < limit && !stop; i += scanForAttackFrameSizeSteps) {
            // if stored scans doesn't contain calculated frames for scan
            if(!storedScans.containsKey(i)){
                // Scans are computed in batches of up to scanForAttackThreadPoolSize consecutive
                // start frames and cached by start frame. The following iterations hit keys
                // already in storedScans and start a new batch only past the end of the last one.
                // The cache lives only for this call.
                MultiThreadingProcessor multiThreadingProcessor = new MultiThreadingProcessor();
                List<MultiThreadingProcessor.Task> tasks = new ArrayList<>();
                int tpc = 0;
                for(int j = i; j < limit; j+= scanForAttackFrameSizeSteps) {
                    if(tpc == scanForAttackThreadPoolSize){
                        break;
                    }
                    tpc++;
                    // get scan data
                    tasks.add(new ScanForNextAttackTask(j, this, audio));
                }
                List<Scan> scans = (List<Scan>) multiThreadingProcessor.execute(tasks);
                for(Scan scan:scans){
                    storedScans.put(scan.getAttack(),scan);
                }
            }
            // start scan
            double sum = 0;
            // get stored scan for iteration i, if it exists
            Scan scan = storedScans.get(i);
            List<Integer> peaks = scan.getPeaks();
            for (Integer peak : peaks) {
                sum += Math.abs(scan.getToScan()[peak]);
            }
            double mean = 0.0 / peaks.size();
            meansToCompare.add(mean);
            sumsToCompare.add(sum);
            // compare the sums of the frames before and after the possible attack
            boolean falsePositive = false;
            // The window holds eleven sums, newest last. The candidate is the sum six places back,
            // which is the frame five steps before i. The first loop keeps the flag only if none
            // of the four older sums exceeds the candidate. The second keeps it only if none of
            // the five newer sums does. So the flag stays true only when no sum among the ten
            // newest is larger than the candidate.
            if (sumsToCompare.size() > 10) {
                //check if any before sum is bigger than any after sum
                falsePositive = true;
                for (int j = 6; j <= 10; j++) {
                    if (sumsToCompare.get(sumsToCompare.size() - j) > sumsToCompare.get(sumsToCompare.size() - 6)) {
                        falsePositive = false;
                        break;
                    }
                }
                if (falsePositive) {
                    //check if any before sum is bigger than any after sum
                    for (int j = 1; j <= 6; j++) {
                        if (sumsToCompare.get(sumsToCompare.size() - j) > sumsToCompare.get(sumsToCompare.size() - 6)) {
                            falsePositive = false;
                            break;
                        }
                    }
                }
            }
            if (falsePositive) {
                // check that the means do not differ by more than 4
                for (int j = 2; j <= 6; j++) {
                    if (mean > (meansToCompare.get(meansToCompare.size() - j) + 4) || mean < (meansToCompare.get(meansToCompare.size() - j) - 4)) {
                        break;
                    }
                    // calculating other attack sums and sums is done here, since it all is straight ahead and this way the first attack within tolerance gets found
                    if (j == 6) {
                        // if attack delivers just noise, ignore it
                        int possibleAttack = (i - (scanForAttackFrameSizeSteps * 5));
                        // possibleAttack is the start frame of the candidate sum. A quiet
                        // candidate is passed over and the scan goes on. The value returned is
                        // shifted by scanForAttackSustainOffset.
                        if(loudEnough(possibleAttack,audioData)) {
                            if (Settings.dev() && Settings.sysout()) {
                                System.out.println("TRYING: " + possibleAttack + " (" + ((float) possibleAttack / 44100f) + ")");
                            }
                            return possibleAttack + scanForAttackSustainOffset;
                        }
                    }
                }
            }

            // After a check on eleven entries the oldest is dropped, so each step compares a
            // sliding window of eleven.
            if (sumsToCompare.size() > 10) {
                meansToCompare.remove(0);
                sumsToCompare.remove(0);
            }
        }
        // -1 means no attack up to the limit or the scan was stopped; analyze treats it as the end
        // of the audio.
        return -1;
    }

    Scan scanAt(float[] audio, int startFrame) {
        // complete scan
        int size = scanForAttackFrameSize * 1 / scanForAttackDownsampleFactor;
        double[] toScan = new double[size];
        // apply downsample filter
        for (int k = 0; k < toScan.length; k++) {
            // Samples are taken every scanForAttackDownsampleFactor + 1 frames, so
            // the span read is larger than size. With a frame size of 4096 and a
            // factor of 4 this gives 1024 values reaching up to 5115 frames past
            // startFrame. The limit leaves BINS plus the sustain offset at the end of
            // the buffer, and that margin has to cover this span.
            toScan[k] = audio[k * (scanForAttackDownsampleFactor + 1) + startFrame];
        }
        double[] auto = AutocorrelationAnalyzer.getInstance(Instances.DEFAULT).fftAutoCorrelation(toScan);
        Scan scan = new Scan();
        scan.setAttack(startFrame);
        scan.setToScan(toScan);
        scan.setPeaks(PeakAnalyzer.getInstance(Instances.DEFAULT).extractPeakIndices(auto));
        return scan;
    }

    // scan audio for an attack, by amplitude
    private int scanForNextAttackByAmplitude(AudioData audioData, int lastAttack) {
        float[] audio = audioData.getAudioData();
        int limit = audioData.getAudioData().length - Settings.getInt("BINS") - Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET");
        // Scanning only starts if lastAttack is at most BINS frames before the end.
        int minLimit = audioData.getAudioData().length - Settings.getInt("BINS");
        // get rectified mean signal amplitude
        float totalMean = 0;
        // Signed samples are summed, so positive and negative values cancel in this mean.
        for(int i = 0; i < audio.length; i++) {
            totalMean += audio[i];
        }
        // mean signal amplitude
        totalMean /= audio.length;
        List<double[]> resultSums = new ArrayList<>();
        if(lastAttack <= minLimit) {
            for (int i = lastAttack; i < limit; i += Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS")) {
                double[] resultSum = new double[]{i, 0};
                // Frames that would pass the limit are left zero-filled at the end.
                double[] audioRectDampenend = new double[Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE")];
                for (int j = i; j < audioRectDampenend.length + i && j < limit; j++) {
                    if (audio[j] > 0) {
                        audioRectDampenend[j - i] = audio[j];
                    } else {
                        audioRectDampenend[j - i] = audio[j] * -1;
                    }
                }
                List<Integer> peaks = PeakAnalyzer.getInstance(Instances.NOTE_DETECTION).extractPositivePeakIndices(audioRectDampenend);
                for(int j = 0; j < peaks.size(); j++){
                    if(audioRectDampenend[peaks.get(j)] > (audioData.getAverageVolume()*0.5)){
                        resultSum[1] += audioRectDampenend[peaks.get(j)];
                    }
                }
                // Only peaks above half the average volume are summed, but the sum is divided by
                // the number of all peaks.
                resultSum[1] = resultSum[1] / peaks.size();
                resultSums.add(resultSum);
                // check if an amplitude suddenly increases
                if(resultSums.size() > (Settings.getInt("BINS")+Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET"))/Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE")){
                    double[][] greatestDifference = new double[][]{{0,0},{0,0}};
                    int scanStartIndex = 0;
                    for(int j = 0; j < resultSums.size() - Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH"); j++) {
                        if (j != 0) {
                            double[] prevFrame = resultSums.get(j - 1);
                            double[] currentFrame = resultSums.get(j);
                            double differenceToPrev = currentFrame[1] - prevFrame[1];
                            if (differenceToPrev > (greatestDifference[0][1] - greatestDifference[1][1])) {
                                greatestDifference[0][0] = currentFrame[0];
                                greatestDifference[0][1] = currentFrame[1];
                                greatestDifference[1][0] = prevFrame[0];
                                greatestDifference[1][1] = prevFrame[1];
                                scanStartIndex = j;
                            }
                        }
                    }
                    // The higher frame must exceed the lower one by the configured factor and also
                    // exceed the overall mean.
                    if(greatestDifference[0][1] > greatestDifference[1][1]*Settings.getFloat("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR") && greatestDifference[0][1] > totalMean) {
                        // make sure the next frames are not smaller than the frame before the match to avoid anomalies
                        boolean frameAhead = false;
                        // Every checked frame after the match must be at least the frame before
                        // the jump; one smaller frame rejects it.
                        for(int j = scanStartIndex+1; j < scanStartIndex+1+Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH"); j++){
                            if(greatestDifference[1][1] > resultSums.get(j)[1]){
                                frameAhead = true;
                            }
                        }
                        if(!frameAhead) {
                            // Returns the start frame of the higher frame plus the sustain offset.
                            return new Double(greatestDifference[0][0]).intValue() + Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET");
                        }
                    }
                    // The oldest frame is dropped so the search window slides with the scan.
                    resultSums.remove(0);
                }
            }
        }
        return -1;
    }

    // scan audio for an attack, by max peak distance
    private int scanForNextAttackByPeakDistance(AudioData audioData, int lastAttack) {
        float[] audio = audioData.getAudioData();
        // the lower threshold has to be compensated with the offset to be able to add the offset from any attack
        int limit = audio.length - Settings.getInt("BINS") - Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
        List<Double> peakCounts = new ArrayList<>();
        List<Integer> attacksToCompare = new ArrayList<>();
        for (int i = lastAttack; i < limit; i += Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS")) {
            double[] toScan = new double[Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE")];
            for (int j = 0; j < Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE"); j++) {
                toScan[j] = audio[j + i];
            }
            double[] auto = AutocorrelationAnalyzer.getInstance(Instances.DEFAULT).fftAutoCorrelation(toScan);
            List<Integer> peaks = PeakAnalyzer.getInstance(Instances.DEFAULT).extractPeakIndices(auto);
            // start scan
            int lastPeak = 0;
            double sum = 0;
            // With a first peak above 0, the distances add up to last peak minus first peak, e.g.
            // peaks 10, 30 and 55 give 45.
            for (Integer peak : peaks) {
                if (lastPeak > 0) {
                    sum += (peak - lastPeak);
                }
                lastPeak = peak;
            }
            peakCounts.add(sum);
            // An attack is taken once the newest sum is within 3 of each of the three before it.
            // The frame returned lies four steps back, one before the oldest compared frame.
            if (peakCounts.size() > 4) {
                // check that the last sums do not differ by more than 3
                for (int j = 2; j < 5; j++) {
                    if (sum <= peakCounts.get(peakCounts.size() - j) + 3 && sum >= peakCounts.get(peakCounts.size() - j) - 3) {
                        // calculating other attack sums and sums is done here, since it all is straight ahead and this way the first attack within tolerance gets found
                        if (j == 4) {
                            if (Settings.dev() && Settings.sysout()) {
                                System.out.println("TRYING: " + (i - (Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS") * 3)));
                            }
                            return i - (Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS") * 4);
                        }
                    } else {
                        break;
                    }
                }
            }

        }
        return -1;
    }

    private int scanForNextAttackExtreme(AudioData audioData, int lastAttack) {
        // Steps by scanForAttackFrameSizeSteps and returns -1 once a full frame no longer fits.
        // E.g. with a step of 2048, a frame of 4096 and 100000 frames, 95000 leads to 97048, and
        // 97048 + 4096 passes the end.
        int possibleNextAttack = lastAttack+scanForAttackFrameSizeSteps;
        if(possibleNextAttack+scanForAttackFrameSize > audioData.getAudioData().length){
            return -1;
        }
        return possibleNextAttack;
    }

    // sets all detected noise
    private void setNoise(List<Noise> allNoises){
        // An empty list leaves the current noise unchanged.
        if(allNoises.size() != 0) {
            double magnitudeSum = 0;
            double avVolume = 0;
            double itCount = 0;
            for (Noise noise : allNoises) {
                magnitudeSum += noise.getMagnitude().value;
                itCount++;
                avVolume += noise.getAverageVolume();
            }
            Noise noise = new Noise();
            Magnitude magnitude = new Magnitude();
            magnitude.value = magnitudeSum / itCount;
            noise.setMagnitude(magnitude);
            noise.setAverageVolume(avVolume / itCount);
            Noise.setNoise(noise);
        }
    }

    // System.out's the result of the current executed audio analyzer
    private void sysoutOriginAnalyzeResults(List<AnalyzeResult> analyzeResults, Instances instance) {
        if (Settings.dev() || lookAtFrame != 0) {
            for (AnalyzeResult result : analyzeResults) {
                System.out.println("==================================");
                System.out.println(result.getOrigin());
                System.out.println("==================================");
                for (FrequencyMatch peak : result.getFrequencyMatches()) {
                    if (peak.matches > 0) {
                        System.out.println(peak.note.getName() + peak.note.getLevel() + "(" + peak.note.getFrequency() + "Hz): " + peak.matches);
                    }
                }
            }
            System.out.println("");
            System.out.println("");
        }
    }

    public Detection analyze(AnalyzeCallback showResultsCallback, Detection lastDetection) throws InterruptedException, ExecutionException {
        // Live analysis runs only while no JSON analysis is loaded; loadAnalysis switches to
        // replay.
        if(fromJSONFile == false) {
            long duration = 0;
            if (Settings.dev()) {
                duration = System.currentTimeMillis();
            }
            stop = false;
            // A null lastDetection starts over and clears attacks, scores and the collected full
            // analysis. Otherwise state from earlier calls is kept so filtering can look back
            // across calls.
            if (lastDetection == null) {
                // reset old detections if analyze() is started from beginning
                resetDetections();
            }

            // delete logs
            if (Settings.dev()) {
                Misc.deleteLogs();
            }
            // create noise if it's null
            if (Noise.getNoise() == null) {
                // Without a prior noise detection, a default noise with magnitude 1.0 is
                // installed, so later reads of the noise do not get null.
                Noise.setNoise(new Noise());
                Noise.getNoise().setMagnitude(new Magnitude());
                Noise.getNoise().getMagnitude().value = 1.0;
            }

            AudioData audioData = audioInput.getAudioData();

            if (Settings.dev()) {
                System.out.println("Disabled notes: " + Noise.getNoise().getDisabledNotes().size());
                System.out.println(audioData.getChannels() + " / " + audioData.getSampleRate() + " / " + audioData.getFrameRate());
                if (lastDetection != null) {
                    System.out.println("Scan after: " + lastDetection.getAttack());
                }
            }
            // Starting at minus scanForAttackFramesAfterAttack makes the first scan begin at frame
            // 0, which scanForNextAttack lifts to 4500. When continuing, scanning resumes that
            // many frames after the previous detection's attack.
            int lastAttack = lastDetection != null ? lastDetection.getAttack() : -scanForAttackFramesAfterAttack;
            while (true) {
                // detect attacks
                int attack;

                if (scanForAttack.equals("EXTREME") || extremeMode) {
                    if (lookAtFrame <= 0) {
                        attack = scanForNextAttackExtreme(audioData, lastAttack + scanForAttackFramesAfterAttack);
                    } else {
                        attack = lookAtFrame;
                    }
                } else {
                    if (lookAtFrame <= 0) {
                        if (!detectChords) {
                            // only detect notes
                            attack = scanForNextAttack(audioData, lastAttack + scanForAttackFramesAfterAttack);
                        } else {
                            // detect chords (multi-sound)
                            attack = scanForNextAttack(audioData, lastAttack + scanForAttackFramesAfterAttack);
                        }
                    } else {
                        attack = lookAtFrame;
                    }
                }

                // set last attack if old attack is rejected
                if (attack > lastAttack && attack > -1) {
                    // set attack that should be analyzed
                    analyzingAttack = attack;
                    // reset LookUpTables for FFT
                    FFTAnalyzer.releaseCache();

                    // analyze
                    List<NoteDetection> noteDetections = new ArrayList<>();
                    List<ChordDetection> chordDetections = new ArrayList<>();
                    MultiThreadingProcessor multiThreadingProcessor = new MultiThreadingProcessor();
                    List<MultiThreadingProcessor.Task> tasks = new ArrayList<>();

                    // given parameters to avoid accidental changes on final variables
                    if (detectNotes) {
                        // Exceptions inside a detector are printed and replaced by an empty list,
                        // so one failing detector stops neither the other nor the scan loop.
                        tasks.add(new AnalyzeTask(attack, this, audioData));
                    }

                    if (detectChords) {
                        tasks.add(new AnalyzeAltTask(attack, this, audioData));
                    }

                    List<List> threadResults = (List<List>) multiThreadingProcessor.execute(tasks);
                    // Note and chord lists are told apart by the type of their first element, so
                    // the order of thread results does not matter. An empty list leaves the
                    // initial empty list in place.
                    for (List result : threadResults) {
                        if (result.size() <= 0) {
                            continue;
                        }
                        if (result.get(0) instanceof NoteDetection) {
                            noteDetections = result;
                        } else if (result.get(0) instanceof ChordDetection) {
                            chordDetections = result;
                        }
                    }

                    // delete noise note detections
                    List<NoteDetection> noteDetectionsCopy = new ArrayList<>();
                    // A new list is built instead of removing in place. Detections without a note,
                    // notes in the noise's disabled set and notes below minLevel are dropped.
                    for (NoteDetection noteDetection : noteDetections) {
                        if(noteDetection.getNote() == null){
                            continue;
                        }
                        if (Noise.getNoise() != null && (Noise.getNoise().getDisabledNotes().contains(noteDetection.getNote()) ||
                                noteDetection.getNote().getLevel() < minLevel)) {
                            continue;
                        }
                        noteDetectionsCopy.add(noteDetection);
                    }
                    noteDetections = noteDetectionsCopy;

                    // store detections, if there are any
                    if (noteDetections.size() > 0 || chordDetections.size() > 0) {
                        Detection detection = new Detection();
                        detection.setAttack(attack);
                        // store detected chords
                        detection.getChordDetections().addAll(chordDetections);
                        // store detected notes
                        detection.getNoteDetections().addAll(noteDetections);
                        // save detection from the beginning of audio to find
                        // detections needed for filtering later on
                        detections.put(attack, detection);
                        // attacks and detections only receive attacks that produced a note or
                        // chord detection, so prevNotes can hold attacks that are not in attacks.
                        attacks.add(attack);
                        // filter chord detections
                        if (detectChords) {
                            // filterDetections runs after the new attack is appended, since it
                            // windows over attacks by index and finalizes relative to the newest
                            // attack.
                            filterDetections();
                        }
                        // write fft data to file if data has to be collected and notes are detected
                        if (Settings.is(Mode.WRITE_FFT_DATA) && noteDetections.size() > 0) {
                            FFTAnalyzer.getInstance(Instances.NOTE_DETECTION).writeFFTData(audioData, attack, noteDetections);
                        }
                        // add detection to the json analyze overview
                        fullAnalysis.getDetections().add(detection);
                        // return or create detection of correct attack, to show the result to gui
                        if (showResultsCallback == null) {
                            // Without a callback the first stored detection is returned; passing
                            // it back as lastDetection continues from its attack with the filter
                            // state kept. With a callback the loop runs to the end of the audio
                            // and returns null.
                            return detection;
                        } else {
                            showResultsCallback.showResult(detection);
                        }
                    }
                }

                // complete analyze if no further attack is found, only a single frame has to be analyzed or the analysis is stopped
                if (attack <= lastAttack || lookAtFrame != 0 || stop) {
                    break;
                }

                // set last attackFrame
                lastAttack = attack;
            }

            if (Settings.dev()) {
                duration = System.currentTimeMillis() - duration;
                System.out.println(((float) duration / 1000));
            }
        } else if(!fullAnalysis.getDetections().isEmpty()){
            // The detection after lastDetection is found by its position in the loaded list. After
            // the last one fromJSONFile is cleared and null returned, so the next call analyzes
            // the audio itself.
            if(lastDetection != null){
                // get next detection and if none, set from json.
                // else play
                int index = fullAnalysis.getDetections().indexOf(lastDetection);
                index++;
                if(index >= fullAnalysis.getDetections().size()){
                    fromJSONFile = false;
                    return null;
                }
                return fullAnalysis.getDetections().get(index);
            } else {
                // set return first possible detection
                return fullAnalysis.getDetections().get(0);
            }
        }
        return null;
    }

    List detectNoteOrEmpty(AudioData audioData, int attack) {
        try {
            return detectNote(audioData, attack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList();
    }

    List detectChordOrEmpty(AudioData audioData, int attack) {
        try {
            return detectChord(audioData, attack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList();
    }

    public void detectChords(boolean detectChords) {
        // Writes the static field, so the setting applies to every AudioAnalyzer instance.
        AudioAnalyzer.detectChords = detectChords;
    }

    public boolean detectChords() {
        return detectChords;
    }

    public void detectNoise(AudioInput audioInput) throws Exception {
        // At least FRAMES_REQUIRED_FOR_NOISE_DETECTION frames are needed, and the first that many
        // frames are copied.
        if(FRAMES_REQUIRED_FOR_NOISE_DETECTION > audioInput.getAudioData().getAudioData().length) {
            throw new Exception("To less audio data available to detect noise. At least there are " + FRAMES_REQUIRED_FOR_NOISE_DETECTION + "frames required");
        }
        if(audioInput.getAudioData().getAudioData().length >= FRAMES_REQUIRED_FOR_NOISE_DETECTION) {
            double[] audioData = new double[FRAMES_REQUIRED_FOR_NOISE_DETECTION];

            for (int i = 0; i < FRAMES_REQUIRED_FOR_NOISE_DETECTION; i++) {
                audioData[i] = audioInput.getAudioData().getAudioData()[i];
            }

            detectNoise(audioInput, audioData);
        }
    }

    public void detectNotes(boolean detectNotes) {
        // Writes the static field, so the setting applies to every AudioAnalyzer instance.
        AudioAnalyzer.detectNotes = detectNotes;
    }

    public boolean detectNotes() {
        return detectNotes;
    }

    public void disableExtremeMode(){
        extremeMode = false;
    }

    public void enableExtremeMode(){
        extremeMode = true;
    }

    public AudioInput getAudioInput() {
        return audioInput;
    }

    // returns the detection level in use
    public DetectionLevel getDetectionLevel() {
        return Settings.getDetectionLevel();
    }

    // loads an analysis from a json file
    public void loadAnalysis(String name, String path){
        // fromJSONFile makes analyze replay these detections instead of scanning the audio.
        fullAnalysis = Misc.loadJSON(FullAnalysis.class,name,path);
        fromJSONFile = true;
    }

    public void resetFullAnalysis(){
        fullAnalysis = new FullAnalysis();
    }

    public void saveAnalysis(String name, String path){
        Misc.writeJSON(fullAnalysis,name,path,false);
    }

    public void setAudioInput(AudioInput audioInput) {
        this.audioInput = audioInput;
    }

    // sets the detection level and reconfigures the analyzer
    public void setDetectionLevel(int value) {
        // Values outside 1 to 4 keep the current level but still reload all settings.
        switch(value){
            case 1:
                Settings.setDetectionLevel(DetectionLevel.Level1);
                break;
            case 2:
                Settings.setDetectionLevel(DetectionLevel.Level2);
                break;
            case 3:
                Settings.setDetectionLevel(DetectionLevel.Level3);
                break;
            case 4:
                Settings.setDetectionLevel(DetectionLevel.Level4);
                break;
        }
        configure();
    }

    // stops an ongoing analyze process
    public void stop() {
        // Checked between scan steps and after each analyzed attack; an attack already being
        // analyzed is finished first.
        stop = true;
    }

    @FunctionalInterface
    private static interface NoteDetectionCallback {
        void run(NoteDetection note);
    }

    @FunctionalInterface
    private static interface ChordDetectionCallback {
        void run(ChordDetection chord);
    }
}
