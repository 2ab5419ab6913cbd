/*
 * Pins down small rules of the sample utilities. These cover zero-point removal, where a
 * zero-padded transform window places the frames, and tie handling in the two comparators.
 */
package fm.mystage.mytranscription.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.notes.Notes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SampleRulesTest {

    @Test
    public void zeroPointAndZeroPaddedFramesUseTheSample() {
        // The mean of {-1, -3} is -2; subtracting it gives {1, -1}.
        assertArrayEquals(new double[]{1, -1}, SampleModifier.adjustZeroPoint(new double[]{-1, -3}), 0);

        float[] frames = new float[20000];
        // Only frames 10000 to 18191 are 1, exactly the 8192 frames taken from position 10000.
        Arrays.fill(frames, 10000, 18192, 1);
        double[] padded = SampleModifier.extractZeroPaddedFramesToTransform(10000, 44100, frames, 8192);
        // The test expects 4096 zeros before the frames, so they occupy indices 4096 to 12287.
        assertEquals(0, padded[4095], 0);
        assertTrue(padded[4096] > 0 && padded[12287] > 0);
    }

    @Test
    public void sortingKeepsCountsAndTiesOfUnknownNotes() {
        FrequencyMatch a = new FrequencyMatch(Notes.INSTANCES.get("A2"));
        FrequencyMatch c = new FrequencyMatch(Notes.INSTANCES.get("C3"));
        a.matches = 3;
        c.matches = 3;
        List<FrequencyMatch> matches = new ArrayList<>(List.of(a, c));
        matches.sort(new FrequencyMatchComparator());
        // With equal counts the two matches keep their input order, since List.sort is stable, and
        // sorting leaves the counts as set.
        assertEquals(List.of(a, c), matches);
        assertEquals(3, c.matches);

        NoteDetection unknown = new NoteDetection(), other = new NoteDetection();
        assertEquals(0, new NoteComparator().compare(unknown, other));
        // Two detections without a note compare equal. One without a note compares as greater than
        // one for A2, so it sorts after it.
        assertEquals(1, new NoteComparator().compare(unknown, new NoteDetection(Notes.INSTANCES.get("A2"), 90)));
    }
}
