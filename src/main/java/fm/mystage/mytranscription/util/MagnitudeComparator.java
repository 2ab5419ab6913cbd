/*
 * Sorts spectrum bins strongest first.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.fft.Magnitude;

import java.util.Comparator;

/**
 * Sorts by descending magnitude value.
 */
public class MagnitudeComparator implements Comparator<Magnitude> {

	@Override
	public int compare(Magnitude o1, Magnitude o2) {
		// Swapped arguments reverse Double.compare, so larger values come first and NaN first of
		// all.
		return Double.compare(o2.value, o1.value);
	}

}
