/*
 * Contract of a note: its frequency and overtone values, its names, calibration thresholds set
 * through setMinMagnitude and setMinCep, and links to neighbouring notes and octaves that are
 * wired through the setters once the notes exist.
 */
package fm.mystage.mytranscription.data.notes.inherit;

import java.util.List;

/**
 * A note at one level, linked to its neighbours and octaves in the registry.
 */
public interface Note {

	double getFirstOvertone();

	double[] getFrequencies();

	double getFrequency();

	String getFullName();

	Note getLastNote();

	Note getLastOctave();

	int getLevel();

	List<Note> getLowerFrequencyNotes();

	double getMinCep();

	double getMinMagnitude();

	String getName();

	Note getNextNote();

	Note getNextOctave();

	double getSecondOvertone();

	boolean isOvertone(double peak);

	boolean isOvertone(Note peak);

	void setLastNote(Note lastNote);

	void setLastOctave(Note lastOctave);

	void setMinCep(double minCep);

	void setMinMagnitude(double minMagnitude);

	void setNextNote(Note nextNote);

	void setNextOctave(Note nextOctave);
}
