/*
 * Estimates a fundamental frequency as sampleRate divided by a peak spacing in samples, either by
 * averaging up to eight consistent spacings after a descending-amplitude transform or by finding
 * repeated spacings after the highest peak.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeakAnalyzer extends AbstractAnalyzer {
	
	public static Map<Instances, PeakAnalyzer> instances = new HashMap<Instances, PeakAnalyzer>();

	static {
		for(Instances i : Instances.values()) {
			instances.put(i, new PeakAnalyzer(i));
		}
	}
	
	public PeakAnalyzer(Instances instance) {
		super(instance);
	}

	public static PeakAnalyzer getInstance(Instances instance) {
		return instances.get(instance);
	}
	
	/**
	 * Returns the index of the largest positive value after offset that exceeds its predecessor,
	 * not the nearest rise; -1 if none.
	 */
	private int nextPeak(double[] data, int offset) {
		int place = 0;
		double maxValue = 0;
		for (int i = offset + 1; i < data.length; i++) {
			if (data[i] > maxValue && data[i] > data[i - 1]) {
				maxValue = data[i];
				place = i;
			}
		}

		if (maxValue > 0) {
			return place;
		}
		return -1;
	}

	/**
	 * The first four spacings are always accepted, later ones only within 80% to 120% of the
	 * running mean; a 100-sample mean at 44100 Hz gives 441 Hz, and with no peaks 0 / 0 yields
	 * NaN.
	 */
	public double extractBaseFrequency(double sampleRate, double[] transformation) {
		int peakCount = 0;
		int from = 0;
		int place = 0;
		double distance = 0;

		double[] descending = SampleModifier.transformToDescendingAmplitudeSample(transformation);

		while (true) {
			place = nextPeak(descending, from);
			double base = distance / peakCount;
			if (place >= 0) { // not calculating with negative places
				int temp = place - from;
				if (peakCount < 4 || (temp >= base * 0.8 && temp <= base * 1.2)) { // accept the first 4 peaks unconditionally
					peakCount++;
					distance += place - from;
				}
			}

			if (place < 0 || peakCount >= 8) { // calculate 8 peaks max
				break;
			}
			from = place;
		}

		return sampleRate / (distance / peakCount);
	}

	/**
	 * Returns 0 with fewer than two peaks and 1 when the highest peak comes first or no pair fits.
	 */
	public double extractFrequencyByPeakDistance(double sampleRate, double[] transformation) {
		List<Integer> peaks = extractPeakIndices(SampleModifier.smoothPeaks(transformation));
		double base = 0;
		double tolerance = transformation[0] * 0.5;
		if (peaks.size() >= 2) {
			double highestPeak = 0;
			int highestPeakIndex = 0;
			for (int i = 0; i < peaks.size(); i++) {
				if (transformation[peaks.get(i)] > highestPeak) {
					highestPeak = transformation[peaks.get(i)];
					highestPeakIndex = i;
				}
			}

			if (highestPeakIndex != 0) {
				for (int i = highestPeakIndex; i < peaks.size(); i++) {
					// Runs only once i reaches twice highestPeakIndex; a pair fits when the
					// spacings before peaks i and j differ by at most one sample and peak i is
					// within half the first sample's value of the highest.
					for (int j = highestPeakIndex; j <= i / 2; j++) {
						double a = peaks.get(i) - peaks.get(i - 1);
						double b = peaks.get(j) - peaks.get(j - 1);
						if (a >= b - 1 && a <= b + 1) {
							if (transformation[peaks.get(i)] >= highestPeak - tolerance && transformation[peaks.get(i)] <= highestPeak + tolerance) {
								base = peaks.get(i) - peaks.get(j);
								return sampleRate / base;
							}
						}
					}
				}
			} else {
				return 1; // normally shouldn't come this far
			}
			return 1; // normally shouldn't come this far
		}
		return base;
	}

	/**
	 * Scans from the first overall maximum and records maxima and minima alike; each recorded
	 * index is two past the turning sample, and plateaus never count.
	 */
	public List<Integer> extractPeakIndices(double[] data) {
		List<Integer> peaks = new ArrayList<Integer>();
		List<Double> temp = new ArrayList<Double>();

		int from = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] > data[from]) {
				from = i;
			}
		}

		for (int i = from; i < data.length; i++) {
			if (temp.size() > 2) {
				if (temp.get(0) < temp.get(1) && temp.get(1) > temp.get(2)) {
					peaks.add(i);
				} else if (temp.get(0) > temp.get(1) && temp.get(1) < temp.get(2)) {
					peaks.add(i);
				}
				temp.remove(0);
			}
			temp.add(data[i]);
		}
		return peaks;
	}

	public List<Integer> extractPositivePeakIndices(double[] data) {
		List<Integer> peaks = new ArrayList<Integer>();
		List<Double> temp = new ArrayList<Double>();
		for (int i = 0; i < data.length; i++) {
			if (temp.size() > 2) {
				if (temp.get(0) < temp.get(1) && temp.get(1) > temp.get(2)) {
					peaks.add(i);
				}
				temp.remove(0);
			}
			temp.add(data[i]);
		}
		return peaks;
	}

}
