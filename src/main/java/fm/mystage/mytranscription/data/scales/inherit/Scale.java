/*
 * Contract of a scale: name, type, notes as objects and as names, and a note's index within the
 * scale.
 */
package fm.mystage.mytranscription.data.scales.inherit;

import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.ScaleType;

import java.util.List;

public interface Scale {

	String getName();

	int getNoteScaleIndex(Note note);

	List<Note> getNotes();

	String[] getNotesArray();

	ScaleType getScaleType();
}
