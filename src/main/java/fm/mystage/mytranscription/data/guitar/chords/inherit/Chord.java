/*
 * Contract for a fingered chord: ordered notes with octaves, their names as a set, bass note and
 * scale.
 */
package fm.mystage.mytranscription.data.guitar.chords.inherit;

import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.HashSet;
import java.util.List;

public interface Chord {

	Note getBassNote();

	String getName();

	HashSet<String> getNoteNames();

	List<Note> getNotes();

	Scale getScale();
}
