/*
 * Builds one shared registry of note objects per class load, twelve per level for levels 0 through
 * 4, keyed by class simple name plus level. Each added note is linked to the note added just
 * before it, forming a chromatic chain. It is also linked to the same-named note one level down as
 * its octave. Each note is appended to LIST in insertion order. resetInstances discards the
 * registry and builds it again.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Notes {

	public static Map<String, Note> INSTANCES = new TreeMap<String, Note>();
	public static List<Note> LIST = new ArrayList<Note>();

	private static Note lastNote = null;

	static {
		initInstances();
	}

	/**
	 * The chain link relies on lastNote from the previous call, so the order of calls defines the
	 * order of the chain. The octave link is looked up by name plus level minus one, so it only
	 * forms when that key was added earlier; a level-0 note finds nothing.
	 */
	private static void addInstance(String key, Note note) {
		Notes.INSTANCES.put(key, note);
		if (lastNote != null) {
			note.setLastNote(lastNote);
			lastNote.setNextNote(note);
		}
		if (INSTANCES.get(note.getName() + (note.getLevel() - 1)) != null) {
			INSTANCES.get(note.getName() + (note.getLevel() - 1)).setNextOctave(note);
			note.setLastOctave(INSTANCES.get(note.getName() + (note.getLevel() - 1)));
		}
		LIST.add(note);
		lastNote = note;
	}

	/**
	 * Removes the note only from the map. LIST and the neighbour links still hold it, so
	 * getNextNote and chain walks still reach it.
	 */
	public static void disableNote(Note note) {
		INSTANCES.remove(note.getFullName());
	}

	public static Note getNextNote(Note note) {
		// indexOf returns -1 for a note not in LIST, so index + 1 is 0 and the first note comes
		// back. The last note in the list gives null.
		int index = LIST.indexOf(note);
		if (LIST.size() > index + 1) {
			return LIST.get(index + 1);
		} else {
			return null;
		}
	}

	public static void initInstances() {
		// The emptiness check keeps the static block and any later call from adding the notes a
		// second time.
		if (INSTANCES.size() == 0) {
			for (int i = 0; i < 5; i++) {
				addInstance(C.class.getSimpleName() + i, new C(i));
				addInstance(CisDes.class.getSimpleName() + i, new CisDes(i));
				addInstance(D.class.getSimpleName() + i, new D(i));
				addInstance(DisEs.class.getSimpleName() + i, new DisEs(i));
				addInstance(E.class.getSimpleName() + i, new E(i));
				addInstance(F.class.getSimpleName() + i, new F(i));
				addInstance(FisGes.class.getSimpleName() + i, new FisGes(i));
				addInstance(G.class.getSimpleName() + i, new G(i));
				addInstance(GisAs.class.getSimpleName() + i, new GisAs(i));
				addInstance(A.class.getSimpleName() + i, new A(i));
				addInstance(AisB.class.getSimpleName() + i, new AisB(i));
				addInstance(H.class.getSimpleName() + i, new H(i));
			}
		}
	}

	/**
	 * The fields are replaced rather than cleared, so code still holding the old map or list keeps
	 * the old notes.
	 */
	public static void resetInstances() {
		INSTANCES = new TreeMap<String, Note>();
		LIST = new ArrayList<Note>();
		lastNote = null;
		initInstances();
	}

}
