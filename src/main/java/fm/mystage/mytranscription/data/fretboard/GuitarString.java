/*
 * Builds the note list of one string. It holds the root, then each note returned by
 * Notes.getNextNote in turn until that returns null, so index n holds the note at fret n.
 */
package fm.mystage.mytranscription.data.fretboard;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;

public class GuitarString {
	
	private List<Note> frets = new ArrayList<Note>();
	
	public GuitarString(Note root) {
		
		frets.add(root);
		Note fret = root;
		
		do {
			fret = Notes.getNextNote(fret);
			if (fret != null) {
				frets.add(fret);
			}
		} while (fret != null);
	
	}

	public List<Note> getFrets() {
		return frets;
	}
	
	public Note getRoot() {
		return frets.get(0);
	}
	
}
