/*
 * For each major scale in Scales.INSTANCES, collects the notes at scale positions 0, 2, 4 and 6,
 * then registers their fingerings and a name summary under the root name plus "maj7".
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.fretboard.FretBoard;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.ScaleType;
import fm.mystage.mytranscription.data.scales.Scales;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Major7thChords extends AbstractChordGenerator {

    public static void generate() {
        String chordName;


        for (Map.Entry<String, Scale> entry : Scales.INSTANCES.entrySet()) {

            Scale scale = entry.getValue();
            String name = entry.getKey();

            if (scale.getScaleType().equals(ScaleType.major)) {
                // A one-character root name is used as is; a longer one keeps its first character
                // plus '#', so "C#" stays "C#".
                if (scale.getNotes().get(0).getName().length() <= 1) {
                    chordName = scale.getNotes().get(0).getName();
                } else {
                    chordName = scale.getNotes().get(0).getName().substring(0, 1) + "#";
                }

                Note avalibleRootNote = null;

                List<Note> chordNotes = new ArrayList<>();

                // The first note collected becomes the root that createVariations searches for, so
                // getNotes order decides it; the same name may be collected in several octaves.
                for (Note note : scale.getNotes()) {
                    if (scale.getNoteScaleIndex(note) == 0) {
                        chordNotes.add(note);
                        if (avalibleRootNote == null && FretBoard.hasNote(note)) {
                            avalibleRootNote = note;
                        }
                    }
                    if (scale.getNoteScaleIndex(note) == 2) {
                        chordNotes.add(note);
                    }
                    if (scale.getNoteScaleIndex(note) == 4) {
                        chordNotes.add(note);
                    }
                    if (scale.getNoteScaleIndex(note) == 6) {
                        chordNotes.add(note);
                    }
                    // Stops after the note whose full name is the scale's first note name followed
                    // by "3"; that note's own checks run first.
                    if (note.getFullName().equals(scale.getNotesArray()[0] + "3")) {
                        break;
                    }
                }

                Chords.addChordVariations(createVariations(chordName + "maj7", scale, chordNotes));
                Chords.addChord(createGenericMetaChord(chordName + "maj7", chordNotes));

            }
        }

    }
}
