/*
 * Exercises the analyzer on synthetic recordings from TestWav: noise calibration and its minimum
 * length, switching detection levels and settings instances, analyzing a melody at the highest
 * level, replaying a saved analysis, chord note sets and octave links. The detection level lives
 * in static Settings, so tests that change it reset it to level 1 in finally to keep other tests
 * unaffected.
 */
package fm.mystage.mytranscription.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.mystage.mytranscription.TestWav;
import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.mytranscription.data.guitar.chords.Chords;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioAnalyzerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps raw audio in the AudioInput the analyzer methods take.
     */
    private static AudioInput input(AudioData data) {
        AudioInput input = new AudioInput();
        input.setAudioData(data);
        return input;
    }

    // what a detection holds, by name
    private static String describe(Detection detection) {
        // Attack, then each note and chord with its match percentage, so equal strings mean equal
        // detections.
        StringBuilder text = new StringBuilder(detection.getAttack() + ":");
        for (NoteDetection note : detection.getNoteDetections()) {
            text.append(' ').append(note.getNote().getFullName()).append('=').append(note.getMatchPercentage());
        }
        for (ChordDetection chord : detection.getChordDetections()) {
            text.append(' ').append(chord.getChord().getName()).append('=').append(chord.getMatchPercentage());
        }
        return text.toString();
    }

    @Test
    public void noiseCalibrationSetsNoteThresholdsAndRefusesShortSamples() throws Exception {
        AudioAnalyzer analyzer = new AudioAnalyzer();
        // the least it accepts, as the app's calibration records it
        BeadsWAVFile room = new BeadsWAVFile(TestWav.write(folder.newFile("room.wav"), 0).getPath());
        // The zero-second file has 66150 samples, a 44100 lead plus a 22050 tail; trimming leaves
        // exactly 44100 frames.
        room.setAudioData(Arrays.copyOf(room.getAudioData(), 44100));
        analyzer.detectNoise(input(room));
        for (Note note : Notes.LIST) {
            // Notes at level 0 are skipped; every note above it must have gained a positive
            // threshold.
            if (note.getLevel() > 0) {
                assertTrue(note.getFullName(), note.getMinMagnitude() > 0);
            }
        }

        AudioData tooShort = new AudioData();
        // One frame under the accepted 44100 must be refused.
        tooShort.setAudioData(new float[44099]);
        try {
            analyzer.detectNoise(input(tooShort));
            fail();
        } catch (Exception e) {
            // Pins the exact message text, so any rewording fails this test.
            assertEquals("To less audio data available to detect noise. At least there are 44100frames required", e.getMessage());
        }
    }

    @Test
    public void detectionLevelSwitchesTheSettingsInUse() {
        AudioAnalyzer analyzer = new AudioAnalyzer();
        try {
            // Read at level 1 first, so the switch to level 3 can be seen to change it.
            double level1 = Settings.getDouble(Settings.AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE);
            analyzer.setDetectionLevel(3);
            assertEquals(DetectionLevel.Level3, Settings.getDetectionLevel());
            assertNotEquals(level1, Settings.getDouble(Settings.AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE), 0);
            // Level 7 is out of range and must leave Level3 in place.
            analyzer.setDetectionLevel(7);
            assertEquals(DetectionLevel.Level3, analyzer.getDetectionLevel());
            // an instance without a file of its own reads DEFAULT, the chord instance its own values
            assertEquals(Settings.getInt("BINS"), Settings.getInt(Instances.NOTE_DETECTION, "BINS"));
            assertEquals(8, Settings.getInt(Instances.CHORD_DETECTION, Settings.FFT.MAX_MATCH_RESULTS));
        } finally {
            // Restores level 1 even if an assertion failed, since the level is shared static
            // state.
            analyzer.setDetectionLevel(1);
        }
    }

    @Test
    public void extremeLevelAnalyzesARecordingToItsEnd() throws Exception {
        // Three 0.75 s notes start at 1.0 s, 1.75 s and 2.5 s, after the noise lead.
        AudioInput song = input(new BeadsWAVFile(TestWav.write(folder.newFile("melody.wav"), 0.75, "E2", "G2", "C3").getPath()));
        AudioAnalyzer analyzer = new AudioAnalyzer();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        try {
            analyzer.setDetectionLevel(4);
            analyzer.setAudioInput(song);
            // Calibrates on the song itself, which begins with a second of noise only.
            analyzer.detectNoise(song);
            // Captures stderr from here on, so the analysis can be checked to print nothing there.
            System.setErr(new PrintStream(errors));
            StringBuilder notes = new StringBuilder();
            analyzer.analyze(d -> d.getNoteDetections().forEach(n -> notes.append(n.getNote().getFullName())), null);
            // One or more detections of each note, strictly in the order E2, G2, C3, with no other
            // note between.
            assertTrue(notes.toString(), notes.toString().matches("(E2)+(G2)+(C3)+"));
            assertEquals("", errors.toString());
        } finally {
            System.setErr(err);
            analyzer.setDetectionLevel(1);
        }
    }

    @Test
    public void savedAnalysisReplaysTheSameDetections() throws Exception {
        // Fills the chord registry this test relies on.
        Chords.initInstances();
        // The second sound mixes five notes, each scaled by 1/5.
        AudioInput song = input(new BeadsWAVFile(TestWav.write(folder.newFile("song.wav"), 0.75, "G2", "C2,E2,G2,C3,E3").getPath()));
        AudioAnalyzer analyzer = new AudioAnalyzer();
        analyzer.setAudioInput(song);
        analyzer.detectNoise(song);
        analyzer.detectChords(true);
        // saving under the same name again writes over the first file
        analyzer.saveAnalysis("song", folder.getRoot().getPath());
        List<String> analyzed = new ArrayList<>();
        analyzer.analyze(d -> analyzed.add(describe(d)), null);
        // More than two detections, the first holding G2, the opening note.
        assertTrue(analyzed.toString(), analyzed.size() > 2 && analyzed.get(0).contains("G2="));
        // Saves again after analysis; this second file is the one loaded below.
        analyzer.saveAnalysis("song", folder.getRoot().getPath());

        AudioAnalyzer loaded = new AudioAnalyzer();
        loaded.setAudioInput(song);
        loaded.loadAnalysis("song", folder.getRoot().getPath());
        List<String> replayed = new ArrayList<>();
        // Steps through the loaded analysis: each call gets the previous detection and returns the
        // next, null when done; no callback is needed.
        for (Detection d = loaded.analyze(null, null); d != null; d = loaded.analyze(null, d)) {
            replayed.add(describe(d));
        }
        // Replay must match the live analysis entry for entry, percentages included.
        assertEquals(analyzed, replayed);
    }

    @Test
    public void seventhChordsHoldTheNotesOfTheirScale() {
        Chords.initInstances();
        // Set equality ignores order, so only the note names matter.
        assertEquals(Set.of("A", "C", "E", "G"), Chords.chords.get("Am7").getNotes());
        assertEquals(Set.of("C", "E", "G", "H"), Chords.chords.get("Cmaj7").getNotes());
    }

    @Test
    public void notesLinkToTheOctaveBelowAndAbove() {
        Note a1 = Notes.INSTANCES.get("A1"), a2 = Notes.INSTANCES.get("A2");
        // assertSame demands the very registry objects, not equal copies.
        assertSame(a1, a2.getLastOctave());
        assertSame(a2, a1.getNextOctave());
        // Zero tolerance: A2 must be exactly 220.0.
        assertEquals(220.0, a2.getFrequency(), 0);
    }
}
