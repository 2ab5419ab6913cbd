/*
 * Holds the global chord registry: meta chords keyed by name, and every fingering grouped by name.
 * Loading the class runs initInstances, which prepares notes and the fretboard before the
 * generators, since they read both.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.fretboard.FretBoard;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.notes.Notes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chords {

    public static Map<String, List<Chord>> chordVariations = new HashMap<>();
    public static Map<String, GenericMetaChord> chords = new HashMap<>();
    public static boolean initiated = false;

    static {
        initInstances();
    }

    /**
     * Keeps the first meta chord registered under a name; later ones are ignored.
     */
    public static void addChord(GenericMetaChord chord) {
        if (!chords.containsKey(chord.getName())) {
            chords.put(chord.getName(), chord);
        }
    }

    public static void addChordVariation(GenericChord chord) {
        if (!chordVariations.containsKey(chord.getName())) {
            chordVariations.put(chord.getName(), new ArrayList<Chord>());
        }
        // Appends, so variations from several calls accumulate under one name.
        chordVariations.get(chord.getName()).add(chord);
    }

    public static void addChordVariations(List<GenericChord> chords) {
        for (GenericChord chord : chords) {
            addChordVariation(chord);
        }
    }

    public static  void initInstances() {
        if (!initiated) {
            // Set before generating, so any call made during generation returns at once.
            initiated = true;
            Notes.initInstances();
            FretBoard.init();

            MajorChords.generate();
            MinorChords.generate();
            Major7thChords.generate();
            Minor7thChords.generate();

        }
    }

}
