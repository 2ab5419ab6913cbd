/*
 * Base for note objects that carry a frequency derived from a base frequency and a level. Links to
 * neighbouring and octave notes are set by the registry after construction, and the class also
 * holds per-note detection thresholds. The constructor reads the shared registry to collect
 * same-named notes of lower level, so what it finds depends on which notes were registered before
 * it. getFrequencies builds the harmonic series that isOvertone checks peaks against.
 */
package fm.mystage.mytranscription.data.notes.inherit;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.notes.Notes;

import java.util.ArrayList;
import java.util.List;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
public abstract class AbstractNote implements Note {

	/**
	 * Read once when the class loads; it sets the length of every array returned by
	 * getFrequencies.
	 */
	private static int overtoneLevels = Settings.getInt("OVERTONE_LEVELS");

	/**
	 * Doubles the frequency once per step from runner up to level. Called with runner 1, the
	 * result is the base times 2^(level-1): level 1 keeps the base and level 3 gives four times
	 * it. Level 0 gives three quarters of the base instead, and a negative level leaves the base
	 * unchanged.
	 */
	private static double calcFrequenzyByLevel(double frequency, int level,
			int runner) {
		if (level != 0) {
			if (level > runner) {
				frequency = calcFrequenzyByLevel(frequency * 2, level,
						++runner);
			}
		} else {
			frequency = frequency * 0.75;
		}
		return frequency;
	}

	private Note lastNote;

	private Note lastOctave;

	private Note nextNote;

	private Note nextOctave;

	List<Note> lowerFrequencyNotes = new ArrayList<Note>();

	private double minMagnitude = 0;

	private double minCep = 0;

	private double frequency;

	private String name;

	private int level;

	public AbstractNote(double frequency, String name, int level) {
		this.frequency = calcFrequenzyByLevel(frequency, level, 1);
		this.name = name;
		this.level = level;

		// Levels 0 and 1 skip the search, so their list stays empty. The constructor runs before
		// the registry adds this note, so only lower notes that are already registered are
		// collected.
		if (level > 1) {
			for (Note note : Notes.INSTANCES.values()) {
				if (note.getName().equals(name) && note.getLevel() < level) {
					lowerFrequencyNotes.add(note);
				}
			}
		}
	}

	@Override
	public double getFirstOvertone() {
		return frequency * 2;
	}

	@Override
	public double[] getFrequencies() {
		double[] values = new double[overtoneLevels];
		for (int i = 0; i < values.length; i++) {
			// For level 0 the 0.75 factor is divided back out, so the series uses the undivided
			// base. With overtoneLevels 3, a level-2 note of frequency f gives f, 2f, 3f. A
			// level-0 note stored as 0.75b gives b, 2b, 3b.
			values[i] = (((level != 0) ? getFrequency() : (getFrequency() / 0.75)) * (i + 1));
		}
		return values;
	}

	@Override
	public double getFrequency() {
		return frequency;
	}

	@Override
	public String getFullName() {
		return name + level;
	}

	@Override
	public Note getLastNote() {
		return lastNote;
	}

	@Override
	public Note getLastOctave() {
		return lastOctave;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public List<Note> getLowerFrequencyNotes() {
		return lowerFrequencyNotes;
	}

	@Override
	public double getMinCep() {
		return minCep;
	}

	@Override
	public double getMinMagnitude() {
		return minMagnitude;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Note getNextNote() {
		return nextNote;
	}

	@Override
	public Note getNextOctave() {
		return nextOctave;
	}

	@Override
	public double getSecondOvertone() {
		return frequency * 3;
	}

	@Override
	public boolean isOvertone(double peak) {
		for (double frequency : getFrequencies()) {
			// Uses exact double equality, so a peak must equal a harmonic exactly. Requiring peak
			// > frequency excludes the fundamental for levels other than 0; at level 0 the first
			// entry, b, is already above 0.75b and can match.
			if (frequency == peak && peak > this.frequency) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isOvertone(Note peak) {
		return isOvertone(peak.getFrequency());
	}

	@Override
	public void setLastNote(Note lastNote) {
		this.lastNote = lastNote;
	}

	@Override
	public void setLastOctave(Note lastOctave) {
		this.lastOctave = lastOctave;
	}

	/**
	 * Changes getFullName, but the frequency fixed in the constructor stays the same.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public void setMinCep(double minCep) {
		this.minCep = minCep;
	}

	@Override
	public void setMinMagnitude(double minMagnitude) {
		this.minMagnitude = minMagnitude;
	}

	@Override
	public void setNextNote(Note nextNote) {
		this.nextNote = nextNote;
	}

	@Override
	public void setNextOctave(Note nextOctave) {
		this.nextOctave = nextOctave;
	}

	@Override
	public String toString() {
		return "AbstractNote{" +
				"frequency=" + frequency +
				", name='" + name + '\'' +
				", level=" + level +
				", lowerFrequencyNotes=" + lowerFrequencyNotes +
				", minMagnitude=" + minMagnitude +
				", minCep=" + minCep +
				'}';
	}
}
