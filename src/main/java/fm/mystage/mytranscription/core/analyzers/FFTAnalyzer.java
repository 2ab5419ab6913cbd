/*
 * Detects notes in an audio frame from its spectrum. Samples are prepared by SampleModifier,
 * transformed with the commons-math FFT and turned into magnitudes with frequency and phase. Those
 * magnitudes are trimmed relative to a reference peak and scored against each note's overtone
 * frequencies. Notes whose leading overtones match are ranked, capped and thinned relative to the
 * best score. One configured analyzer per Instances value lives in a static map; the analyze
 * result cache and all release flags are static and shared by every instance, while the transform
 * caches belong to each instance.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Mode;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.FFTExport;
import fm.mystage.mytranscription.data.FFTResult;
import fm.mystage.mytranscription.data.Noise;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.FrequencyMatchComparator;
import fm.mystage.mytranscription.util.MagnitudeComparator;
import fm.mystage.mytranscription.util.Misc;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFTAnalyzer extends AbstractAnalyzer {

	/**
	 * Shared by all instances, so while caching is on a result cached by one analyzer is returned
	 * by analyze on any other.
	 */
	private static AnalyzeResult cachedAnalyzeResult = null;
	
	/**
	 * The static release methods set these flags, and the first recomputation of the matching
	 * cache clears each one, whichever instance does it; while useCache is false every call
	 * recomputes anyway.
	 */
	private static boolean releaseCachedAnalyzeResult = false;
	private static boolean releaseCachedTransformations = false;
	private static boolean releaseCachedInverseTransformations = false;
	private static boolean useCache = false;
	
	/**
	 * Filled once in the static block with one analyzer per Instances value; calcMatches compares
	 * against the chord entry by identity.
	 */
	public static Map<Instances, FFTAnalyzer> instances = new HashMap<Instances, FFTAnalyzer>();

	static {
		for(Instances i : Instances.values()) {
			instances.put(i, new FFTAnalyzer(i));
		}
	}
	
	/**
	 * Detection level the fields were read for; getInstance compares it with the current level to
	 * decide whether to call configure again.
	 */
	private DetectionLevel detectionLevel;
	
	private Complex[] cachedTransformations = null;
	private Complex[] cachedInverseTransformations = null;
	
	private float frequencyTolerance;
	/**
	 * Overtone level count from OVERTONE_LEVELS, the starting weight for the first overtone in
	 * calcMatches.
	 */
	private int frequencies;
	private int upperFreqLimit;
	private int lowerFreqLimit;
	private int bins;
	private float magnitudeValueFilterFactor;
	private float maxMagnitudeValueFactor;
	private int maxMagnitudeRequiredOvertoneMatches;
	private boolean multifiedFrequencyLevelFactor;
	private int frequencyLevelDescendingValue;
	private float frequencyLevelDescendingFactor;
	private int minFrequencyLevelFactor;
	private int maxMatchResults;
	private float matchResultsFactor;
	private boolean noiseMagnitudeFilter;
	private float noiseMagnitudeFilterFactor;

	/**
	 * Reads all settings at once, so Settings must be usable when the static map is built.
	 */
	public FFTAnalyzer(Instances instance) {
		super(instance);
		configure();
	}

	/**
	 * Instrument detection variant: scores like calcMatches but scales by int(mf / 500), lowers
	 * the weight linearly, adds matches one at a time and keeps the last matching magnitude rather
	 * than the loudest; it prints the distinct matched magnitudes sorted between blank lines
	 * before filtering.
	 */
	private Map<Note, FrequencyMatch> calcMatches_DEV_INSTRUMENT_DETECTION(List<Magnitude> magnitudes, float sampleRate) {
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
		
		Map<Double, Magnitude> filteredMagnitudes = new HashMap<Double, Magnitude>();
		
		Map<Note, FrequencyMatch> frequencyMatches = FrequencyMatch.getFrequencyMatchesMap();
		if (magnitudes.size() > 0) {
			double maxValue = magnitudes.get(0).value;
			int magtitudesSize = magnitudes.size();
			for (Magnitude m : magnitudes) {
				double mf = m.frequency;
				for (Note n : Notes.INSTANCES.values()) {
					int levelCount = multifiedFrequencyLevelFactor ? (frequencies* frequencyLevelDescendingValue) : frequencies;
					// int(10 * mf / 5000) is 0 below 500 Hz, so those magnitudes add no matches;
					// at 1200 Hz it is 2.
					levelCount = (new Double(10 * mf / 5000)).intValue() * levelCount;
					for (double nf : n.getFrequencies()) {
						int matches = (int) (magtitudesSize * levelCount * m.value / maxValue);
						if (mf > nf - frequencyTolerance && mf < nf + frequencyTolerance) {
							
							// Collects each matched magnitude once for the printout; a second
							// magnitude with a frequency already used as a key is stored under
							// that frequency plus 0.1.
							if (!filteredMagnitudes.containsValue(m)) {
								if (filteredMagnitudes.containsKey(m.frequency)) {
									filteredMagnitudes.put(m.frequency + 0.1, m);
								}
								else {
									filteredMagnitudes.put(m.frequency, m);
								}
							}
							
							frequencyMatches.get(n).overToneMatch.put(nf, true);
							while (matches > 0) {
								frequencyMatches.get(n).incrementMatches();
								matches--;
							}
							frequencyMatches.get(n).magnitude = m;
						}			
						// Linear decay floored at minFrequencyLevelFactor, so later overtones
						// weigh less.
						levelCount = (levelCount - frequencyLevelDescendingValue > minFrequencyLevelFactor) ? (levelCount - frequencyLevelDescendingValue) : minFrequencyLevelFactor;
					}
				}
			}
		}
		List<Magnitude> filteredMags = new ArrayList<Magnitude>();
		for (Map.Entry<Double, Magnitude> e : filteredMagnitudes.entrySet()) {
			Magnitude m = new Magnitude();
			m.value = e.getValue().value;
			m.frequency = e.getValue().frequency;
			m.phase = e.getValue().phase;
			filteredMags.add(m);
		}
		Collections.sort(filteredMags, new MagnitudeComparator());
		for (Magnitude m : filteredMags) {
			System.out.println(m.frequency + " / " + m.value + " / " + m.phase);
		}
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
		return filterMatches(frequencyMatches);
	}
	
	/**
	 * Counts how many of the note's frequencies at indices 1 to
	 * maxMagnitudeRequiredOvertoneMatches are present among the other magnitudes, each counted
	 * once; the note must have more frequencies than that setting. The scan ends at the first
	 * magnitude weaker than m.value * maxMagnitudeValueFactor, so later entries are never
	 * examined, and it also ends once every tracked overtone is found.
	 */
	private int calcMatchingOvertones(List<Magnitude> magnitudes, Magnitude m, Note n) {
		List<Magnitude> clonedMagnitudes = new ArrayList<Magnitude>();
		clonedMagnitudes.addAll(magnitudes);
		// Without this the candidate could count as its own overtone.
		clonedMagnitudes.remove(m);
		
		Map<Double, Boolean> matchingOvertones = new HashMap<Double, Boolean>();
		for (int i = 1; i <= maxMagnitudeRequiredOvertoneMatches; i++) {
			matchingOvertones.put(n.getFrequencies()[i], false);
		}
		
		int count = 0;
		for (Magnitude mag : clonedMagnitudes) {
			if (mag.value >= m.value * maxMagnitudeValueFactor) {
				for (double f : n.getFrequencies()) {
					if (mag.frequency > f - frequencyTolerance && mag.frequency < f + frequencyTolerance && matchingOvertones.containsKey(f) && !matchingOvertones.get(f)) {
						matchingOvertones.put(f, true);
						count++;
						if (!matchingOvertones.containsValue(false)) {
							break;
						}
					}
				}
			}
			else {
				break;
			}
			if (!matchingOvertones.containsValue(false)) {
				break;
			}
		}
		
		return count;
	}
	
	/**
	 * Sums the match counts of results for the same note into the first result seen for it, then
	 * ranks the merged map again with findBestMatchingNotes.
	 */
	private List<FrequencyMatch> extractBestFrequencyMatches(AudioData audioData, int infoCount, int bins, double[] bandPassed) {
		Map<Note, FrequencyMatch> matchesMap = new HashMap<Note, FrequencyMatch>();
		
		List<FrequencyMatch> matches = findBestMatches(audioData, infoCount, bins, bandPassed);
		
		for (FrequencyMatch p : matches) {
			if (matchesMap.get(p.note) != null) {
				FrequencyMatch match = matchesMap.get(p.note);
				match.matches = p.matches + matchesMap.get(p.note).matches;
			}
			else {
				matchesMap.put(p.note, p);
			}
		}
		matches =  findBestMatchingNotes(matchesMap);
		return matches;
	}
	
	/**
	 * Keeps a match only if a magnitude was assigned, the note's first frequency is marked matched
	 * and that magnitude exceeds the note's minimum; the lookup unboxes overToneMatch's entry, so
	 * that entry must exist.
	 */
	private Map<Note, FrequencyMatch> filterMatches(Map<Note, FrequencyMatch> frequencyMatches) {
		Map<Note, FrequencyMatch> filteredMatches = FrequencyMatch.getFrequencyMatchesMap();
		for (FrequencyMatch frequencyMatch : frequencyMatches.values()) {
			if (frequencyMatch.magnitude != null) {
				double[] frequencies = frequencyMatch.note.getFrequencies();
				if (frequencies.length > 0) {
					double firstOvertone = frequencies[0];
					if (frequencyMatch.overToneMatch.get(firstOvertone)) {
						if (frequencyMatch.magnitude.value > frequencyMatch.note.getMinMagnitude()) {
							filteredMatches.put(frequencyMatch.note, frequencyMatch);
						}
					}
				}
			}
		}
		return filteredMatches;
	}

	/**
	 * Band-passed samples are only downsampled; otherwise frames are extracted from the raw audio,
	 * peaks are smoothed and the result is zero-padded.
	 */
	private List<FrequencyMatch> findBestMatches(AudioData audioData, int infoCount, int bins, double[] bandPassed) {
		float sampleRate = audioData.getSampleRate();

		
		double[] transformed, modifiedAudioData;
		if (bandPassed != null) { //need to be passed upfront done
			modifiedAudioData = SampleModifier.downsample(bandPassed);
		}
		else {
			modifiedAudioData = SampleModifier.extractMultifiedFramesToTransformSimple(infoCount, sampleRate, audioData.getAudioData(), bins);
			modifiedAudioData = SampleModifier.smoothPeaks(modifiedAudioData);
			modifiedAudioData = SampleModifier.zeroPad(modifiedAudioData);
		}
		
		// The commons-math transformer rejects lengths that are not a power of two, so both
		// preparation paths must yield such a length.
		Complex[] complex = processFourierTransformation(modifiedAudioData, false); //stop caching
		
		List<Magnitude> unfilteredMagnitudes = extractMagnitudes(complex, sampleRate, 1);
		List<Magnitude> magnitudes = filterMagnitudes(unfilteredMagnitudes);
		List<FrequencyMatch> matches = findBestMatches(sampleRate, magnitudes);
		return matches;
	}

	public static FFTAnalyzer getInstance(Instances instance) {
		FFTAnalyzer a = instances.get(instance);
		if (Settings.getDetectionLevel() != a.detectionLevel) {
			a.configure();
		}
		return a;
	}

	/**
	 * Only marks the caches stale; each is rebuilt on the next call that uses it.
	 */
	public static void releaseCache() {
		releaseCachedInverseTransformations = true;
		releaseCachedTransformations = true;
		releaseCachedAnalyzeResult = true;
	}

	public static void releaseCachedAnalyzeResult() {
		releaseCachedAnalyzeResult = true;
	}

	public static void releaseCachedInverseTransformations() {
		releaseCachedInverseTransformations = true;
	}

	public static void releaseCachedTransformations() {
		releaseCachedTransformations = true;
	}

	/**
	 * With caching on and nothing released, returns the shared result without looking at the
	 * arguments; otherwise it runs the whole pipeline.
	 */
	public AnalyzeResult analyze(AudioData audioData, int infoCount, double[] bandPassed) {
		if (!useCache || cachedAnalyzeResult == null || releaseCachedAnalyzeResult) {
			cachedAnalyzeResult = analyzeFreuqencyMatches(extractBestFrequencyMatches(audioData, infoCount, bins, bandPassed));
			releaseCachedAnalyzeResult = false;
		}
		return cachedAnalyzeResult;
	}

	/**
	 * Copies the matches into a new FFT result, finds the highest match count (the first entry
	 * wins ties) and drops entries below highest * matchResultsFactor: with 200 and 0.5, an entry
	 * with 99 goes and one with 100 stays.
	 */
	public AnalyzeResult analyzeFreuqencyMatches(List<FrequencyMatch> matches) {
		FrequencyMatch lastFreq = null;
		AnalyzeResult analyzeResult = new AnalyzeResult(AnalyzeResult.Origin.FFT);
		if (matches.size() > 0) {			
			for (FrequencyMatch rootFrequencyResult : matches) {
				analyzeResult.getFrequencyMatches().add(rootFrequencyResult);
			}
		}
		for (FrequencyMatch res : analyzeResult.getFrequencyMatches()) {
			if (lastFreq != null && res.matches > lastFreq.matches) {
				lastFreq = res;
			} else if (lastFreq == null) {
				lastFreq = res;
			}
		}

		if (lastFreq != null) {
			int highestMatch = lastFreq.matches;

			Iterator<FrequencyMatch> it = analyzeResult.getFrequencyMatches().iterator();
			while (it.hasNext()) {
				FrequencyMatch m = it.next();
				if (m.matches < highestMatch * matchResultsFactor) {
					it.remove();
				}
			}
		}

		return analyzeResult;
	}

	/**
	 * A magnitude within frequencyTolerance of one of a note's frequencies marks that overtone
	 * matched, adds a weight and becomes the note's magnitude if it is the loudest so far. The
	 * weight is magnitude count * levelCount * value / first entry's value, truncated; levelCount
	 * starts at the overtone level count, times frequencyLevelDescendingValue when multified, and
	 * except for the chord instance is scaled by int(mf / 50).
	 */
	public Map<Note, FrequencyMatch> calcMatches(List<Magnitude> magnitudes, float sampleRate) {
		if (!Settings.is(Mode.INSTRUMENT_DETECTION)) {
			Map<Note, FrequencyMatch> frequencyMatches = FrequencyMatch.getFrequencyMatchesMap();
			if (magnitudes.size() > 0) {
				double maxValue = magnitudes.get(0).value;
				int magtitudesSize = magnitudes.size();
				for (Magnitude m : magnitudes) {
					double mf = m.frequency;
					for (Note n : Notes.INSTANCES.values()) {
						int levelCount;
						boolean isChord = this == instances.get(Instances.CHORD_DETECTION);
						if (!isChord) {
							levelCount = multifiedFrequencyLevelFactor ? (frequencies* frequencyLevelDescendingValue) : frequencies;
							// int(100 * mf / 5000) equals int(mf / 50): 440 Hz gives 8, and below
							// 50 Hz it gives 0, so nothing is added.
							levelCount = (new Double(100 * mf / 5000)).intValue() * levelCount;
						}
						else {
							levelCount = multifiedFrequencyLevelFactor ? (frequencies* frequencyLevelDescendingValue) : frequencies;
						}
						for (double nf : n.getFrequencies()) {
							int matches = (int) (magtitudesSize * levelCount * m.value / maxValue);
							
							if (mf > nf - frequencyTolerance && mf < nf + frequencyTolerance) {
								if (!isChord) {
									// break if overtone is in spectrum but not 
									// over the threshold
									if (m.value < n.getMinMagnitude()) {
										// Skips this note's remaining frequencies for this
										// magnitude; overtones counted earlier stay counted.
										break;
									}
								}
								
								frequencyMatches.get(n).overToneMatch.put(nf, true);
								frequencyMatches.get(n).incrementMatches(matches);
								if (frequencyMatches.get(n).magnitude == null) {
									frequencyMatches.get(n).magnitude = m;
								} else if (m.value > frequencyMatches.get(n).magnitude.value) {
									frequencyMatches.get(n).magnitude = m;
								}
							}			
							// Next overtone's weight is (levelCount - descendingValue) /
							// descendingFactor, truncated and floored at minFrequencyLevelFactor;
							// with 40, 4, 2 and a floor of 5 it goes 40, 18, 7, 5.
							levelCount = (int) ((levelCount - frequencyLevelDescendingValue) / frequencyLevelDescendingFactor) > minFrequencyLevelFactor ? (int) ((levelCount - frequencyLevelDescendingValue) / frequencyLevelDescendingFactor) : minFrequencyLevelFactor;
						}
					}
				}
			}
			return filterMatches(frequencyMatches);
		}
		return calcMatches_DEV_INSTRUMENT_DETECTION(magnitudes, sampleRate);
	}
	
	/**
	 * Every other method reads these fields, so this must run again after settings change;
	 * OVERTONE_LEVELS is read from Settings directly, the rest through the base class getters.
	 */
	public void configure() {
		detectionLevel = Settings.getDetectionLevel();
		
		frequencyTolerance = getFloatSetting("FFT.FREQUENCY_TOLERANCE");
		maxMagnitudeValueFactor = getFloatSetting("FFT.MAX_MAGNITUDE_VALUE_FACTOR");
		magnitudeValueFilterFactor = getFloatSetting("FFT.MAX_MAGNITUDE_VALUE_FILTER_FACTOR");
		maxMagnitudeRequiredOvertoneMatches = getIntSetting("FFT.MAX_MAGNITUD_REQUIRED_OVERTONE_MATCHES");
		multifiedFrequencyLevelFactor = getBooleanSetting("MULTIFIED_FREQUENCY_LEVEL_FACTOR");
		frequencyLevelDescendingValue = getIntSetting("FFT.FREQUENCY_LEVEL_DESCENDING_VALUE");
		minFrequencyLevelFactor = getIntSetting("FFT.MIN_FREQUENCY_LEVEL_FACTOR");
		maxMatchResults = getIntSetting("FFT.MAX_MATCH_RESULTS");
		frequencies = Settings.getInt("OVERTONE_LEVELS");
		upperFreqLimit = getIntSetting("UPPER_FREQ_LIMIT");
		lowerFreqLimit = getIntSetting("LOWER_FREQ_LIMIT");
		matchResultsFactor = getFloatSetting("FFT.MATCH_RESULTS_FACTOR");
		noiseMagnitudeFilter = getBooleanSetting("NOISE_MAGNITUDE_FILTER");
		noiseMagnitudeFilterFactor = getFloatSetting("NOISE_MAGNITUDE_FILTER_FACTOR");
		frequencyLevelDescendingFactor = getFloatSetting("FFT.FREQUENCY_LEVEL_DESCENDING_FACTOR");
		bins = getIntSetting("BINS");
	}

	/*
	 * Converts the passed complex spectrum into magnitudes with their
	 * frequencies and phases, skipping values at noise level and frequencies
	 * outside the configured limits
	 */
	public List<Magnitude> extractMagnitudes(Complex[] res, float sampleRate, int divisor) {
		List<Magnitude> magnitudes = new ArrayList<Magnitude>();
		int i = 0;
		for (Complex c : res) {
			double re = c.getReal();
			double im = c.getImaginary();
			double value = Math.sqrt(re * re + im * im);
			// Bin i lies at i * sampleRate / length, further divided by divisor; at 44100 Hz with
			// 4096 bins, bin 10 is about 107.7 Hz.
			double frequency = i * sampleRate / res.length / divisor;
			double phase = Math.atan2(c.getImaginary(), c.getReal());
			// Incremented before index is stored, so Magnitude.index is one more than the bin
			// number.
			i++;
			if (noiseMagnitudeFilter && Noise.getNoise() != null && Noise.getNoise().getMagnitude() != null && (value <= Noise.getNoise().getMagnitude().value * noiseMagnitudeFilterFactor)) {
				continue;
			}
			// Both limits are exclusive.
			if (frequency >= upperFreqLimit || frequency <= lowerFreqLimit) {
				continue;
			}
			Magnitude magnitude = new Magnitude();
			magnitude.value = value;
			magnitude.index = i;
			magnitude.frequency = frequency;
			// Stored in degrees, between -180 and 180.
			magnitude.phase = phase * 180.0 / Math.PI;
			magnitudes.add(magnitude);
		}
		return magnitudes;
	}

	/*
	 * choose maximum magnitude and filter out all below
	 * maxMagnitude * magnitudeValueFilterFactor
	 */
	public List<Magnitude> filterMagnitudes(List<Magnitude> magnitudes) {
		List<Magnitude> filtered = new ArrayList<Magnitude>();
		// Sorts the caller's list in place.
		Collections.sort(magnitudes, new MagnitudeComparator());
		// The reference is not simply the largest value but the first magnitude in sorted order
		// that sits on a note's main frequency with enough overtones; without one the result is
		// empty.
		Magnitude max = findMaxMagnitude(magnitudes);
		if (max != null) {
			max.maxMagnitude = true;
			for (Magnitude m : magnitudes) {
				// Stops at the first weaker entry, so the cut depends on the sort order.
				if (m.value < max.value * magnitudeValueFilterFactor) {
					break;
				}
				filtered.add(m);
			}
		} else {
			return filtered;
		}
		return filtered;
	}

	/**
	 * find best match for each note frequency and return result
	 */
	public List<FrequencyMatch> findBestMatches(float sampleRate, List<Magnitude> magnitudes) {
		Map<Note, FrequencyMatch> frequencyMatches = calcMatches(magnitudes, sampleRate);
		return findBestMatchingNotes(frequencyMatches);
	}

	/**
	 * find best match for each note frequency and return result
	 */
	public List<FrequencyMatch> findBestMatchingNotes(Map<Note, FrequencyMatch> frequencyMatches) {
		List<FrequencyMatch> resultSet = new ArrayList<FrequencyMatch>();
		// A note needs its first five frequencies matched in a row, since hits must exceed 4 and
		// counting stops at the first unmatched one.
		int leastAmmountOfOverToneMatches = 4;
		
		for (FrequencyMatch r : frequencyMatches.values()) {
			int hits = 0;
			double[] fqs = r.note.getFrequencies();
			for (double fq : fqs) {
				if (r.overToneMatch.get(fq)) {
					hits++;
				} else {
					break;
				}
			}
			if (hits > leastAmmountOfOverToneMatches) {
				resultSet.add(r);
			}
		}
		Collections.sort(resultSet, new FrequencyMatchComparator());

		// Keeps the first maxMatchResults - 1 entries: with 3, removal starts at the third,
		// leaving two.
		Iterator<FrequencyMatch> it = resultSet.iterator();
		int f = 0;
		while (it.hasNext()) {
			it.next();
			f++;
			if (f > maxMatchResults - 1) {
				it.remove();
			}
		}

		return resultSet;
	}

	/*
	 * returns the first magnitude that lies on a note frequency and has enough
	 * matching overtones, or null if there is none
	 */
	public Magnitude findMaxMagnitude(List<Magnitude> magnitudes) {
		// Runs the overtone count for each magnitude near each note's main frequency, so cost
		// grows with magnitudes times notes times magnitudes.
		for (Magnitude m : magnitudes) {
			for (Note n : Notes.INSTANCES.values()) {
				if (m.frequency > (n.getFrequency() - frequencyTolerance)) {
					if (m.frequency < (n.getFrequency() + frequencyTolerance)) {
						if (calcMatchingOvertones(magnitudes, m, n) >= maxMagnitudeRequiredOvertoneMatches) {
							return m;
						}
					}
				}
			}
		}
		return null;
	}

	public Complex[] processFourierTransformation(double[] samples) {
		return processFourierTransformation(samples, true);
	}

	/**
	 * The parameter shadows the static useCache field, hence the class-qualified name below; when
	 * caching applies, the stored array is returned for any samples until a release.
	 */
	public Complex[] processFourierTransformation(double[] samples, boolean useCache) {
		if (!useCache) {
			return new FastFourierTransformer(DftNormalization.STANDARD).transform(samples, TransformType.FORWARD);
		}
		if (!FFTAnalyzer.useCache || cachedTransformations == null || releaseCachedTransformations) {
			cachedTransformations = new FastFourierTransformer(DftNormalization.STANDARD).transform(samples, TransformType.FORWARD);
			releaseCachedTransformations = false;
		}
		return cachedTransformations;
	}

	/*
	 * inverse transformation of the passed samples, cached while caching is
	 * enabled and not released
	 */
	public Complex[] processInverseFourierTransformation(double[] samples) {
		if (!useCache || cachedInverseTransformations == null || releaseCachedInverseTransformations) {
			cachedInverseTransformations = new FastFourierTransformer(DftNormalization.STANDARD).transform(samples, TransformType.INVERSE);
			releaseCachedInverseTransformations = false;
		}
		return cachedInverseTransformations;
	}

	/**
	 * Prepares samples like the non-band-passed path of findBestMatches and exports each bin's
	 * real and imaginary parts under the first detection's note name, so detections must not be
	 * empty.
	 */
	public void writeFFTData(AudioData audioData, int infoCount, List<NoteDetection> detections) {
		double[] modifiedAudioData = SampleModifier.extractMultifiedFramesToTransformSimple(infoCount, audioData.getSampleRate(), audioData.getAudioData(), bins);
		modifiedAudioData = SampleModifier.smoothPeaks(modifiedAudioData);
		modifiedAudioData = SampleModifier.zeroPad(modifiedAudioData);
		Complex[] complex = processFourierTransformation(modifiedAudioData, false); //stop caching
		FFTExport export = new FFTExport();
		export.setNote(detections.get(0).getNote().getFullName());
		for (Complex c : complex) {
			FFTResult result = new FFTResult();
			result.setReal(c.getReal());
			result.setImaginary(c.getImaginary());
			export.getFftResultList().add(result);
		}
		Misc.writeJSON(export, export.getNote());
	}

}
