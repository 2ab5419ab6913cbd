/*
 * Holds a magnitude, an average volume and a list of disabled notes, plus one shared instance kept
 * in a static field.
 */
package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;

public class Noise {
    /**
     * Null until setNoise is called, so callers of getNoise must handle null. Each setNoise
     * replaces the instance that every caller then sees.
     */
    private static Noise noise = null;
    private List<Note> disabledNotes = new ArrayList<>();
    /**
     * Starts null, whereas disabledNotes starts as an empty list, so callers must check this field
     * but not the list.
     */
    private Magnitude magnitude = null;
    private double averageVolume = 0;

    public static Noise getNoise() {
        return noise;
    }

    public static void setNoise(Noise noise) {
        Noise.noise = noise;
    }

    public double getAverageVolume() {
        return averageVolume;
    }

    public List<Note> getDisabledNotes() {
        return disabledNotes;
    }

    public Magnitude getMagnitude() {
        return magnitude;
    }

    public void setAverageVolume(double averageVolume) {
        this.averageVolume = averageVolume;
    }

    public void setDisabledNotes(List<Note> disabledNotes) {
        this.disabledNotes = disabledNotes;
    }

    public void setMagnitude(Magnitude magnitude) {
        this.magnitude = magnitude;
    }
}
