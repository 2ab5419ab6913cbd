package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.fft.FrequencyMatch;

import java.util.Comparator;

/**
 * Sorts by descending matches count.
 */
public class FrequencyMatchComparator implements Comparator<FrequencyMatch> {

	@Override
	public int compare(FrequencyMatch o1, FrequencyMatch o2) {
		// This comparison changes o2's count, so sorting changes the data being sorted.
		if (o1.matches == o2.matches) {
			o2.incrementMatches();
		}
		return o1.matches <= o2.matches ? 1 : -1;
	}

}
