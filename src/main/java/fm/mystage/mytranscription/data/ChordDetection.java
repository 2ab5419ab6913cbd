/*
 * Records one chord candidate for a detection: its match percentage, score and counter, plus flags
 * for its processing state. The Chord and MetaChord objects are kept out of JSON, and only their
 * names are serialized. After deserialization the getters rebuild the objects lazily from those
 * names through the Chords lookup tables.
 */
package fm.mystage.mytranscription.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fm.mystage.mytranscription.data.guitar.chords.Chords;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.guitar.chords.inherit.MetaChord;

public class ChordDetection extends AbstractDetection {
    @JsonIgnore
    private MetaChord metaChord;
    private String metaChordName;
    private boolean disabled = false;
    private boolean drawnToBitmap = false;
    private boolean isFinal = false;
    private boolean checked = false;
    private double matchScore = 0;
    private double matchCounter = 0;
    private boolean notesDrawn = false;
    @JsonIgnore
    private Chord chord;
    private String chordName;
    private int matchPercentage;

    public ChordDetection() {

    }

    /**
     * Fills chordName from the chord so the name survives serialization; a null chord throws
     * NullPointerException here.
     */
    public ChordDetection(Chord chord, int matchPercentage) {
        this.chord = chord;
        chordName = chord.getName();
        this.matchPercentage = matchPercentage;
    }

    /**
     * Resolves only while chord is null, and the object found is cached. A later setChordName
     * therefore does not change what this returns.
     */
    public Chord getChord() {
        if (chord == null && chordName != null){
            // Takes the first variation stored under the name, so which fingering comes back
            // depends on the list order in Chords.chordVariations. The lookup must yield a
            // non-empty list, or this line throws.
            chord = Chords.chordVariations.get(chordName).get(0);
        }
        return chord;
    }

    public String getChordName() {
        return chordName;
    }

    public double getMatchCounter() {
        return matchCounter;
    }

    public int getMatchPercentage() {
        return matchPercentage;
    }

    public double getMatchScore() {
        return matchScore;
    }

    /**
     * Resolves the same way from Chords.chords. If the lookup yields null, the field stays null
     * and the next call looks it up again.
     */
    public MetaChord getMetaChord() {
        if (metaChord == null && metaChordName != null) {
            metaChord = Chords.chords.get(metaChordName);
        }
        return metaChord;
    }

    public String getMetaChordName() {
        return metaChordName;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isDrawnToBitmap() {
        return drawnToBitmap;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public boolean isNotesDrawn() {
        return notesDrawn;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Keeps chord and chordName in step; passing null throws NullPointerException after the chord
     * field is already cleared.
     */
    public void setChord(Chord chord) {
        this.chord = chord;
        chordName = chord.getName();
    }

    public void setChordName(String chordName) {
        this.chordName = chordName;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setDrawnToBitmap(boolean drawnToBitmap) {
        this.drawnToBitmap = drawnToBitmap;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public void setMatchCounter(double matchCounter) {
        this.matchCounter = matchCounter;
    }

    public void setMatchPercentage(int matchPercentage) {
        this.matchPercentage = matchPercentage;
    }

    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    /**
     * Reads the name before touching either field, so a null metaChord throws while both fields
     * stay unchanged.
     */
    public void setMetaChord(MetaChord metaChord) {
        setMetaChordName(metaChord.getName());
        this.metaChord = metaChord;
    }

    public void setMetaChordName(String metaChordName) {
        this.metaChordName = metaChordName;
    }

    public void setNotesDrawn(boolean notesDrawn) {
        this.notesDrawn = notesDrawn;
    }
}
