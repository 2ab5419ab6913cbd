/*
 * Tallies how well one note fits a spectrum: getFrequencyMatchesMap gives a fresh tally for every
 * registered note, and callers then raise matches, flag found frequencies in overToneMatch and
 * record magnitude and cep.
 */
package fm.mystage.mytranscription.data.fft;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Score of one note: the weighted matches, which of its frequencies were found, the strongest
 * magnitude and the largest cepstrum index seen.
 */
public class FrequencyMatch {

	public Note note;
	public int matches = 0;
	public int cep = 0;
	/**
	 * Stays null until a caller records a bin for this note.
	 */
	public Magnitude magnitude = null;
	/**
	 * Holds every frequency of the note, false until it is matched.
	 */
	public Map<Double, Boolean> overToneMatch = new HashMap<Double, Boolean>();

	public FrequencyMatch(Note note) {
		this.note = note;
		// Keys are the note's frequencies; a repeated frequency keeps a single entry.
		for (double frequency : note.getFrequencies()) {
			overToneMatch.put(frequency, false);
		}
	}

	/**
	 * A fresh, unmatched entry for every registered note, in registry order.
	 */
	public static Map<Note, FrequencyMatch> getFrequencyMatchesMap() {
		// LinkedHashMap keeps the registry's iteration order, which a HashMap would lose.
		Map<Note, FrequencyMatch> map = new LinkedHashMap<Note, FrequencyMatch>();
		for (Note note : Notes.INSTANCES.values()) {
			map.put(note, new FrequencyMatch(note));
		}
		return map;
	}

	public void incrementMatches() {
		matches++;
	}

	public void incrementMatches(int matches) {
		this.matches += matches;
	}
}
