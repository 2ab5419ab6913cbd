/*
 * Sorts frequency matches by match count from highest to lowest; equal counts compare as equal.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.fft.FrequencyMatch;

import java.util.Comparator;

public class FrequencyMatchComparator implements Comparator<FrequencyMatch> {

	@Override
	public int compare(FrequencyMatch o1, FrequencyMatch o2) {
		return Integer.compare(o2.matches, o1.matches);
	}

}
