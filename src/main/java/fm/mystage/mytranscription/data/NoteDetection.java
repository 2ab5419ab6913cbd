/*
 * Records one note candidate with its match percentage, the per-note results behind it and status
 * flags. Note objects are kept out of JSON: the note travels as noteName, and the results map as
 * resultsByNoteName keyed by full note name. On first call the getters rebuild whichever side is
 * missing through Notes.INSTANCES.
 */
package fm.mystage.mytranscription.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.HashMap;
import java.util.Map;

public class NoteDetection extends AbstractDetection {
    private String noteName;
    @JsonIgnore
    private Map<Note, Integer[]> results;
    private Map<String, Integer[]> resultsByNoteName;
    private boolean bestDetection = false;
    private boolean disabled = false;
    private Note originalDetection = null;
    private boolean isFinal = false;
    @JsonIgnore
    private Note note;
    private int matchPercentage;

    public NoteDetection() {

    }

    /**
     * Unlike setNote, this leaves noteName null, so the detection serializes no note name until
     * setNote or setNoteName is called.
     */
    public NoteDetection(Note note, int matchPercentage) {
        this.note = note;
        this.matchPercentage = matchPercentage;
    }

    public int getMatchPercentage() {
        return matchPercentage;
    }

    /**
     * Resolves from noteName only while note is null, and the result is cached, so a later
     * setNoteName does not change what this returns.
     */
    public Note getNote() {
        if (note == null && noteName != null) {
            note = Notes.INSTANCES.get(noteName);
        }
        return note;
    }

    public String getNoteName() {
        return noteName;
    }

    public Note getOriginalDetection() {
        return originalDetection;
    }

    /**
     * Builds the Note-keyed map once, and each name key s becomes key Notes.INSTANCES.get(s). The
     * Integer[] values are shared with the name-keyed map, not copied.
     */
    public Map<Note, Integer[]> getResults() {
        if (results == null && resultsByNoteName != null) {
            results = new HashMap<>();
            for (String s : resultsByNoteName.keySet()) {
                results.put(Notes.INSTANCES.get(s), resultsByNoteName.get(s));
            }
        }
        return results;
    }

    /**
     * The reverse conversion, keyed by getFullName. Two notes with the same full name collapse
     * into one entry. Once either map has been built, replacing the other through its setter does
     * not refresh it.
     */
    public Map<String, Integer[]> getResultsByNoteName() {
        if (resultsByNoteName == null && results != null) {
            resultsByNoteName = new HashMap<>();
            for (Note note : results.keySet()) {
                resultsByNoteName.put(note.getFullName(), results.get(note));
            }
        }
        return resultsByNoteName;
    }

    public boolean isBestDetection() {
        return bestDetection;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setBestDetection(boolean bestDetection) {
        this.bestDetection = bestDetection;
    }

    /**
     * After setFinal(true), disable requests are ignored and the current state is kept;
     * setFinal(false) allows changes again.
     */
    public void setDisabled(boolean disabled) {
        if (!isFinal) {
            this.disabled = disabled;
        }
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public void setMatchPercentage(int matchPercentage) {
        this.matchPercentage = matchPercentage;
    }

    /**
     * Assigns the field before reading the name, so a null note ends with note set to null and
     * then throws NullPointerException.
     */
    public void setNote(Note note) {
        this.note = note;
        setNoteName(note.getFullName());
    }

    public void setNoteName(String noteName) {
        this.noteName = noteName;
    }

    public void setOriginalDetection(Note originalDetection) {
        this.originalDetection = originalDetection;
    }

    public void setResults(Map<Note, Integer[]> results) {
        this.results = results;
    }

    public void setResultsByNoteName(Map<String, Integer[]> resultsByNoteName) {
        this.resultsByNoteName = resultsByNoteName;
    }

    /**
     * Prints the fields as stored; after deserialization, note and results show null until their
     * getters have run.
     */
    @Override
    public String toString() {
        return "NoteDetection [note=" + note + ", matchPercentage=" + matchPercentage + ", results=" + results
                + ", bestDetection=" + bestDetection + ", disabled=" + disabled + ", originalDetection="
                + originalDetection + "]";
    }
}
