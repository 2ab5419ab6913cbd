/*
 * Builds a scale from a name and its note names. Each name is resolved against the shared note
 * registry for levels 1 through 4, so notes holds the pattern four times in level order. The scale
 * type is taken from the text after the first underscore in the name.
 */
package fm.mystage.mytranscription.data.scales.inherit;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.ScaleType;

import java.util.ArrayList;
import java.util.List;

public class AbstractScale implements Scale {

	protected List<Note> notes = new ArrayList<Note>();

	protected String name;

	private String[] notesArray;

	protected ScaleType scaleType;

	public AbstractScale(String name, String[] notesArray) {
		super();
		this.name = name;
		this.notesArray = notesArray;
		// Only the exact word "major" gives major; any other second part gives minor. A name
		// without an underscore throws ArrayIndexOutOfBoundsException.
		if (!name.split("_")[1].equals("major")) {
			this.scaleType = ScaleType.minor;
		} else {
			this.scaleType = ScaleType.major;
		}
		for (int i = 1; i <= 4; i++) {
			for (String noteName : notesArray) {
				// A name plus level missing from the registry, for example one removed by
				// disableNote, adds a null entry.
				notes.add(Notes.INSTANCES.get(noteName + i));
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNoteScaleIndex(Note note) {
		// Matches by name only and ignores level, so C2 and C3 give the same index. A name that is
		// not in the scale gives -1.
		for (int i = 0; i < notesArray.length; i++) {
			if (notesArray[i].equals(note.getName())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<Note> getNotes() {
		return notes;
	}

	@Override
	public String[] getNotesArray() {
		return notesArray;
	}

	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	public void setNotesArray(String[] notesArray) {
		this.notesArray = notesArray;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

}
