/*
 * Mutable holder pairing a chord name with the set of its note names, filled through setters after
 * construction; setNotes keeps the given set itself, not a copy.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.guitar.chords.inherit.MetaChord;

import java.util.HashSet;

public class GenericMetaChord implements MetaChord {

    private String name;
    private HashSet<String> notes;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public HashSet<String> getNotes() {
        return notes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(HashSet<String> notes) {
        this.notes = notes;
    }
}
