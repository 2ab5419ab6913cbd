/*
 * Keeps one shared, static list of guitar strings, each listing the notes on its frets, and
 * answers whether any string holds a given note. init must run before hasNote finds anything. Each
 * call to init appends six more strings, because the list is never cleared.
 */
package fm.mystage.mytranscription.data.fretboard;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.Scales;

import java.util.ArrayList;
import java.util.List;

public class FretBoard {
	
	static public List<GuitarString> strings = new ArrayList<GuitarString>();
	
	public static List<GuitarString> getStrings() {
		return strings;
	}
	
	public static boolean hasNote(Note note) {
		
		for (GuitarString guitarString : strings) {
			// contains compares notes with Note.equals, so a match depends on how Note defines
			// equality.
			if (guitarString.getFrets().contains(note)) return true;
		}
		
		return false;
	}
	
	public static void init() {
		Scales.initInstances();
		strings.add(new GuitarString(Notes.INSTANCES.get("E1")));
		strings.add(new GuitarString(Notes.INSTANCES.get("A1")));
		strings.add(new GuitarString(Notes.INSTANCES.get("D2")));
		strings.add(new GuitarString(Notes.INSTANCES.get("G2")));
		strings.add(new GuitarString(Notes.INSTANCES.get("H2")));
		strings.add(new GuitarString(Notes.INSTANCES.get("E3")));
	}
	
}
