/*
 * Concrete chord holding a scale and an ordered note list; the bass note is simply the first
 * entry.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.guitar.chords.inherit.AbstractChord;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.List;

/**
 * One fingering of a chord: its notes from the lowest string played to the highest.
 */
public class GenericChord extends AbstractChord {

	private Scale scale;

	public GenericChord(Scale scale, String name, List<Note> notes) {
		super(name);
		this.scale = scale;
		// The list is stored, not copied, so its order decides the bass note.
		this.notes = notes;
	}

	/**
	 * The note on the lowest string played.
	 */
	@Override
	public Note getBassNote() {
		// An empty note list makes this throw.
		return notes.get(0);
	}

	@Override
	public Scale getScale() {
		return scale;
	}

}
