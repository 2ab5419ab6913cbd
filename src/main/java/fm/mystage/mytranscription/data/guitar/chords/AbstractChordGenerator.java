/*
 * Builds chord data from a list of chord notes: a set of note names, and the guitar fingerings
 * that sound every needed name. Root positions are found on the first three strings. From there a
 * recursive pair of methods walks string by string up to index 5, choosing one needed note or none
 * on each string and widening a left/right fret window as it goes. Finished fingerings gather in
 * one shared list, then are de-duplicated, checked for coverage and wrapped as GenericChord
 * objects.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.fretboard.FretBoard;
import fm.mystage.mytranscription.data.fretboard.GuitarString;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractChordGenerator {

    protected static GenericMetaChord createGenericMetaChord(String chordName, List<Note> chordNotes) {
        HashSet<String> notes = new HashSet<>();
        for (Note note : chordNotes) {
            notes.add(note.getName());
        }
        GenericMetaChord result = new GenericMetaChord();
        result.setNotes(notes);
        result.setName(chordName);
        return result;
    }


    protected static List<GenericChord> createVariations(String chordName, Scale scale, List<Note> chordNotes) {
        List<List<Note>> chords = new ArrayList<>();
        List<GenericChord> result = new ArrayList<>();
        List<String> needNotes = new ArrayList<>();

        for (Note note : chordNotes) {
            needNotes.add(note.getName());
        }

        // Throws if chordNotes is empty; only the first note's name is matched, not its octave.
        Note rootNote = chordNotes.get(0);

        // Root positions are searched on the first three strings, within the first four counted frets
        for (GuitarString string : FretBoard.getStrings()) {
            // fretCount counts only the frets not skipped below, and seeds both the start fret and
            // the window edges.
            int fretCount = 0;
            for (Note note : string.getFrets()) {
                if (note.getLevel() == 0) {
                    continue;
                }
                if (note.getName().equals(rootNote.getName())) {
                    // Recursion starts on this very string, which may still take any needed note
                    // or none; earlier strings stay unplayed.
                    createVariations(string, fretCount, fretCount, fretCount, needNotes, new ArrayList<Note>(), chords);
                }
                fretCount++;
                if (fretCount == 4) {
                    break;
                }
            }
            if (FretBoard.getStrings().indexOf(string) == 2) {
                break;
            }
        }

        for (List<Note> chordNotesList : filterChordNoteVariation(chords, needNotes)) {
            result.add(new GenericChord(scale, chordName, chordNotesList));
        }


        return result;
    }

    // Recursively picks a chord note (or none) on each string, keeping the used fret span within reach
    private static void createVariations(GuitarString string, int startFret, int leftFret, int rightFret, List<String> needNotes, List<Note> notes, List<List<Note>> chords) {
        int lastFret;
        // E.g. startFret 2 on a 20-fret list gives lastFret 5; on a 5-fret list, lastFret 4.
        if (string.getFrets().size() <= startFret + 3) {
            lastFret = (string.getFrets().size() - startFret - 1) + startFret;
        } else {
            lastFret = startFret + 3;
        }

        int leftFretX;
        int rightFretX;
        for (int fretIndex = 0; fretIndex <= lastFret; fretIndex++) {

            // The open fret always qualifies. A fretted note qualifies only if it is at or below
            // leftFret and within 2 frets of rightFret, or at or above leftFret and at most 2 above
            // rightFret.
            if (fretIndex == 0 || (fretIndex <= leftFret && (rightFret - fretIndex) < 3) || (fretIndex >= leftFret && (fretIndex - rightFret) < 3)) {

                // An open fret keeps the window; e.g. window 2..3 becomes 2..5 for fret 5 and 1..3
                // for fret 1.
                if (fretIndex <= 0) {
                    leftFretX = leftFret;
                    rightFretX = rightFret;
                } else if (fretIndex >= leftFret) {
                    if (fretIndex <= rightFret) {
                        leftFretX = leftFret;
                        rightFretX = rightFret;
                    } else {
                        leftFretX = leftFret;
                        rightFretX = fretIndex;
                    }
                } else {
                    leftFretX = fretIndex;
                    rightFretX = rightFret;
                }

                Note note = string.getFrets().get(fretIndex);

                // A fret counts only if its name is needed and an equal Note is not already chosen
                // for this fingering.
                if (needNotes.contains(note.getName()) && !notes.contains(note)) {
                    next(string, startFret, leftFretX, rightFretX, needNotes, notes, chords, note);
                }

            }

        }

        // Leaving the string unplayed is always explored too, so gapped or empty fingerings reach
        // the filter.
        next(string, startFret, leftFret, rightFret, needNotes, notes, chords, null);

    }

    // Drops duplicate fingerings and those that miss any of the needed notes
    private static List<List<Note>> filterChordNoteVariation(List<List<Note>> chords, List<String> needNotes) {
        // Duplicates are fingerings whose full names, in string order, join to the same key; the
        // first one is kept.
        List<List<Note>> result = new ArrayList<>();
        String tempResult = "";
        HashSet<String> filter = new HashSet<>();

        for (List<Note> chordNotes : chords) {

            tempResult = "";

            for (Note note : chordNotes) {
                tempResult += note.getFullName() + " ";
            }

            // E.g. needing {C, E, G}, the notes C, G, E, C are kept once E is reached, while C, G,
            // C is dropped; an empty fingering never enters the loop.
            if (!filter.contains(tempResult)) {
                filter.add(tempResult);

                HashSet<String> temp = new HashSet<>();
                temp.addAll(needNotes);

                for (Note note : chordNotes) {
                    if (temp.contains(note.getName())) {
                        temp.remove(note.getName());
                    }
                    if (temp.size() == 0) {
                        tempResult += note.getFullName() + " ";
                        result.add(chordNotes);
                        break;
                    }
                }
            }

        }

        return result;
    }

    /**
     * Copies the list so sibling branches never share it, then stores the fingering after string
     * index 5 or recurses on the next string.
     */
    private static void next(GuitarString string, int startFret, int leftFret, int rightFret, List<String> needNotes, List<Note> notes, List<List<Note>> chords, Note note) {
        List<Note> tempNotes = new ArrayList<>();
        tempNotes.addAll(notes);
        if (note != null) {
            tempNotes.add(note);
        }
        if (FretBoard.getStrings().indexOf(string) >= 5) {
            chords.add(tempNotes);
        } else {
            createVariations(FretBoard.getStrings().get(FretBoard.getStrings().indexOf(string) + 1), startFret, leftFret, rightFret, needNotes, tempNotes, chords);
        }
    }

}
