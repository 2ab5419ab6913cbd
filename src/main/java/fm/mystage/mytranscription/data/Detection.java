/*
 * Groups the note and chord candidates found at one attack, with a flag that disables the whole
 * group. Both lists start empty rather than null. The getters return the lists themselves, so
 * adding to a returned list changes this detection.
 */
package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

public class Detection {
    private int attack;
    private List<NoteDetection> noteDetections = new ArrayList<>();
    private List<ChordDetection> chordDetections = new ArrayList<>();
    private boolean disabled = false;

    public int getAttack() {
        return attack;
    }

    public List<ChordDetection> getChordDetections() {
        return chordDetections;
    }

    public List<NoteDetection> getNoteDetections() {
        return noteDetections;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public void setChordDetections(List<ChordDetection> chordDetections) {
        this.chordDetections = chordDetections;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setNoteDetections(List<NoteDetection> noteDetections) {
        this.noteDetections = noteDetections;
    }
}
