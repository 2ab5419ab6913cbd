/*
 * Looks up each chord's match array in the supplied map. Both chords must be keys of the map with
 * arrays of at least three entries, otherwise compare throws.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders chords descending by the match value at index 2, then descending by the value at index 0
 */
public class ChordPercentageComparator implements Comparator<Chord> {

	Map<Chord, double[]> chordMatchPercentageMap;

	public ChordPercentageComparator(Map<Chord, double[]> chordMatchPercentageMap) {
		this.chordMatchPercentageMap = chordMatchPercentageMap;
	}

	@Override
	public int compare(Chord o1, Chord o2) {
		double[] percentageMatches1 = chordMatchPercentageMap.get(o1);
		double[] percentageMatches2 = chordMatchPercentageMap.get(o2);
		// Example: {0.5, x, 0.9} sorts before {0.7, x, 0.8} because 0.9 > 0.8. Only equal index-2
		// values compare index 0.
		if (percentageMatches1[2] == percentageMatches2[2]) {
			return percentageMatches1[0] < percentageMatches2[0] ? 1 : percentageMatches1[0] == percentageMatches2[0] ? 0: -1;
		} else {
			return percentageMatches1[2] < percentageMatches2[2] ? 1 : -1;
		}
	}

}
