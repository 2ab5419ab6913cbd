/*
 * Name-only chord view; a set holds the note names, so repeats collapse.
 */
package fm.mystage.mytranscription.data.guitar.chords.inherit;

import java.util.HashSet;

/**
 * A chord by name and note names only, without octaves or fingering.
 */
public interface MetaChord {

	String getName();

	HashSet<String> getNotes();
}
