package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.Noise;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.FrequencyMatchComparator;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

/**
 *  CepstrumPitchDetector
 */
public class CepstrumAnalyzer extends AbstractAnalyzer {
	
	/**
	 * One analyzer exists per Instances value; getInstance reconfigures on a detection level
	 * change.
	 */
	public static Map<Instances, CepstrumAnalyzer> instances = new HashMap<>();
	
	static {
		for (Instances i : Instances.values()) {
			instances.put(i, new CepstrumAnalyzer(i));
		}
	}
	
	private boolean multifiedFrequencyLevelFactor;
	private int frequencyLevelDescendingValue;
	private float frequencyTolerance;
	private int minFrequencyLevelFactor;
	private int frequencies;
	private float minMagnitudeValueFactor;
	private int matchResults;
	private int bins;
	private float frequencyLevelDescendingFactor;
	private DetectionLevel detectionLevel;
	
	private boolean simpleMatchMode;
	private boolean noiseMagnitudeFilter;
	private float noiseMagnitudeFilterFactor;

	public CepstrumAnalyzer(Instances instance) {
		super(instance);
		this.configure();
	}

	public static CepstrumAnalyzer getInstance(Instances instance) {
		CepstrumAnalyzer cepstrumAnalyzer = instances.get(instance);
		
		// ensure to reconfigure when needed
		if (Settings.getDetectionLevel() != cepstrumAnalyzer.detectionLevel) {
			cepstrumAnalyzer.configure();
		}
		
		return cepstrumAnalyzer;
	}

	public AnalyzeResult analyze(AudioData audioData, int fileStartFrameIndex) {
		AnalyzeResult analyzeResult = new AnalyzeResult(AnalyzeResult.Origin.CEPSTRUM);
		double[] samples = this.extractCeps(audioData, fileStartFrameIndex);

		// extractHighestCeps zeroes each peak it picks in the array it receives, so it gets this
		// copy and samples stays unchanged.
		double[] samplesCopy = new double[samples.length];
		for (int i = 0; i < samplesCopy.length; i++) {
			samplesCopy[i] = samples[i];
		}
		
		List<Integer> indexes = this.extractHighestCeps(samplesCopy, audioData.getSampleRate(), null, null, null);
		Map<Note, FrequencyMatch> freqMats = this.extractFrequencyMatches(indexes, audioData.getSampleRate());
		List<FrequencyMatch> freqMatsList = this.findBestMatchingNotes(freqMats);
		
		// Caps the added matches at matchResults. The countdown only reaches 0 from a positive
		// start, so 0 or less adds every match.
		int mergeFreqIndex = this.matchResults;	
		
		for (FrequencyMatch fm: freqMatsList) {
			if (this.simpleMatchMode) {
				// Flattens the score on the shared FrequencyMatch object after sorting, so the
				// order still reflects the original scores.
				fm.matches = 1;
			}
			
			analyzeResult.getFrequencyMatches().add(fm);
			mergeFreqIndex--;
			if (mergeFreqIndex == 0) {
				break;
			}	
		} 
		return analyzeResult;
	}
	
	public void configure() {
		this.detectionLevel =  Settings.getDetectionLevel();
		this.multifiedFrequencyLevelFactor = this.getBooleanSetting("MULTIFIED_FREQUENCY_LEVEL_FACTOR");
		this.frequencyLevelDescendingValue = this.getIntSetting("CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_VALUE");
		this.frequencyTolerance = this.getFloatSetting("CEPSTRUM.FREQUENCY_TOLERANCE");
		this.minFrequencyLevelFactor = this.getIntSetting("CEPSTRUM.MIN_FREQUENCY_LEVEL_FACTOR");
		// Read without the instance, unlike the other keys, so every instance gets the same
		// overtone level count.
		this.frequencies = Settings.getInt("OVERTONE_LEVELS");
		this.minMagnitudeValueFactor = this.getFloatSetting("CEPSTRUM.MIN_MAGNITUDE_VALUE_FACTOR");
		
		this.simpleMatchMode = this.getBooleanSetting("CEPSTRUM.SIMPLE_MATCHES_MODE");
		
		this.noiseMagnitudeFilter = this.getBooleanSetting("NOISE_MAGNITUDE_FILTER");
		this.noiseMagnitudeFilterFactor = this.getFloatSetting("NOISE_MAGNITUDE_FILTER_FACTOR");
		
		this.bins = this.getIntSetting("BINS");
		this.matchResults = this.getIntSetting("CEPSTRUM.MATCH_RESULTS");
		// The decay divisor comes from the FFT key, not a CEPSTRUM one.
		this.frequencyLevelDescendingFactor = this.getFloatSetting("FFT.FREQUENCY_LEVEL_DESCENDING_FACTOR");
	}
	
	/**
	 * Cepstrum: log of the power spectrum, inverse transform, real part kept. A zero magnitude
	 * that is not filtered gives Math.log(0), which is -Infinity.
	 */
	public double[] extractCeps(AudioData audioData, int fileStartFrameIndex) {
        double[] extracted = SampleModifier.extractMultifiedFramesToTransform(fileStartFrameIndex, audioData.getSampleRate(), 
        		audioData.getAudioData(), this.bins);
        Complex[] fftResults = FFTAnalyzer.getInstance(this.instance).processFourierTransformation(extracted);

        double[] results = new double[fftResults.length];
       
        // get sqrt of fft results
        for (int j = 0; j < fftResults.length; j++) {
        	double real = fftResults[j].getReal();
        	double imaginary = fftResults[j].getImaginary();
        	double abs = Math.sqrt((real * real) + (imaginary * imaginary));
        	
        	// Bins at or below the captured noise magnitude times the factor become 0 instead of a
        	// log. This applies only when the filter is on and noise is present.
        	if (this.noiseMagnitudeFilter && Noise.getNoise() != null && 
        			Noise.getNoise().getMagnitude() != null && abs <= Noise.getNoise().getMagnitude().value * this.noiseMagnitudeFilterFactor) {
        		// ignore noise
        		results[j] = 0;
        	} else {
        		// Equals abs squared, that is real² + imaginary².
        		results[j] = fftResults[j].abs() * fftResults[j].abs();
        		// calc log of power
        		results[j] = Math.log(results[j]);
        	}  	
        }
        // calc inverse          
        fftResults = FFTAnalyzer.getInstance(this.instance).processInverseFourierTransformation(results);

        results = new double[fftResults.length];
        
        for (int i = 0; i < results.length; i++) {
        	results[i] = fftResults[i].getReal();
        }

        return this.filterVeryHighValues(results);
	}
	
	/**
	 * Filter values of a very high factor
	 * @param values
	 * @return
	 */
	private double[] filterVeryHighValues(double[] values) {
		// If values has 42 entries or fewer, no index qualifies, max stays 0 and every positive
		// value is zeroed.
		double[] doubles = new double[values.length];
		double max = 0;
		
		// find highest factor, ignoring the outermost 20 entries on each side
		for (int i = 0; i < values.length; i++) {
			if (i > 20 && i < values.length - 20 && values[i] > max) {
				max = values[i];
			}
		}
		
		// set every higher value than the high factor to 0
		for (int i = 0; i < values.length; i++) {
			// Example: with 4096 entries, max comes from indexes 21..4075, and any larger value
			// elsewhere becomes 0.
			doubles[i] = values[i] > max ? 0 : values[i];
		}
		
		return doubles;
	}
	
	/**
	 * Find scores for overtone frequency matches from the peaks (y axis) of cepstrum data
	 * @param indexes
	 * @param sampleRate
	 * @return
	 */
	public Map<Note, FrequencyMatch> extractFrequencyMatches(List<Integer> indexes, float sampleRate) {
		Map<Note, FrequencyMatch> freqMats = FrequencyMatch.getFrequencyMatchesMap();

		if (indexes.size() > 0) {
			int biggestIndex = indexes.get(0);
			int sampleSize = indexes.size();
	
			// Returns before dividing by biggestIndex, where an int division by zero would throw.
			// This map skips filterMatches.
			if (biggestIndex == 0) {
				return freqMats; 
			}
			  
			for (Integer index : indexes) {
				double frequency = sampleRate / index;
				for (Note note : Notes.INSTANCES.values()) {
					// Reference check: only the CHORD_DETECTION analyzer skips the
					// frequency-proportional scaling.
					int frequencyLevel = this != instances.get(Instances.CHORD_DETECTION) ? 0 : 1;
					
					// Apply early the voice frequency damper
					if (frequencyLevel == 0) {
						if (!this.multifiedFrequencyLevelFactor) {
							frequencyLevel = this.frequencies;	
						} else {
							frequencyLevel = this.frequencies * this.frequencyLevelDescendingValue;	
						}

						// cut to a specific frequencies (e.g. max interesting frequency) and apply
						// damper factor over 100 only
						Double h = new Double((100 * frequency) / 5000);

						// make proportional
						frequencyLevel *= h.intValue();
						
					} else {
						if (!this.multifiedFrequencyLevelFactor) {
							frequencyLevel = this.frequencies;
						} else {
							frequencyLevel = this.frequencies * this.frequencyLevelDescendingValue;
						}
					}
	
					for (double noteFrequency : note.getFrequencies()) {
						// divide through biggest index, so it's quite possible to extract overtones from
						// multi multiplications results of found notes.
						int scoreMatch = (sampleSize * frequencyLevel * index) / biggestIndex;
						if (frequency > noteFrequency - this.frequencyTolerance  && frequency  < noteFrequency + this.frequencyTolerance) {
							freqMats.get(note).overToneMatch.put(noteFrequency, true);
							freqMats.get(note).incrementMatches(scoreMatch);
						}
						
						// cep tracks the largest index seen for each note, whether or not it
						// matched.
						if (index > freqMats.get(note).cep) {
							freqMats.get(note).cep = index;
						}  
						
						// The level decays for each further note frequency. Example: (8 - 2) / 1.5
						// = 4, floored at minFrequencyLevelFactor.
						int factor = (int) ((frequencyLevel - this.frequencyLevelDescendingValue) / this.frequencyLevelDescendingFactor);
						frequencyLevel = factor  <= this.minFrequencyLevelFactor ?  this.minFrequencyLevelFactor : factor;
					}
				}
			}
		}
		
		return this.filterMatches(freqMats);
	}
	
	/**
	 * Keeps only notes whose first (base) frequency was matched.
	 */
	private Map<Note, FrequencyMatch> filterMatches(Map<Note, FrequencyMatch> matches) {
		Map<Note, FrequencyMatch> map = FrequencyMatch.getFrequencyMatchesMap();
		
		// check as first search criteria if the base frequency match can be found
		for (FrequencyMatch match : matches.values()) {
			double[] frequencies = match.note.getFrequencies();
			
			if (frequencies.length > 0) {
				double baseFrequency = frequencies[0];
				
				if (match.overToneMatch.get(baseFrequency)) {
					map.put(match.note, match);
				}
				continue;									
			} 					
		}
		
		return map;
	}
		
	private List<Integer> extractHighestCepsAlt(double[] cepstralValues, float sampleRate, double[] samplesCopy, List<Integer> indexes, Integer counter  
			) {
		indexes = indexes != null ? indexes : new ArrayList<Integer>();
		counter = counter != null ? counter : 0;
		double maxValue = 0;
		double[] fftValues = samplesCopy != null ? samplesCopy : new double[cepstralValues.length];
		int highestIndex = 0;
		
		if (samplesCopy == null) {
			for (int i = 0; i < cepstralValues.length; i++) {
				fftValues[i] = cepstralValues[i];
			}
		}
		
		// find highest value
		for (int i = 0; i < cepstralValues.length; i++) {
			if (cepstralValues[i] > maxValue) {
				maxValue = cepstralValues[i];
				highestIndex = i;
			}
		}
		
		double frequency = sampleRate / highestIndex;
		
		// cepstrum defines octave frequencies, so check if one of the frequencies is in the specific notes frequency spannings
		notes:
		for (Note note : Notes.INSTANCES.values()) {
			double[] frequencies = note.getFrequencies();
				
			for (double f : frequencies) {
				if (frequency > f - this.frequencyTolerance  && frequency  < f + this.frequencyTolerance) {
					indexes.add(highestIndex);
					break notes;
				}
			}						
		}
		
		cepstralValues[highestIndex] = 0;
		
		// call again until enough entries are collected and the new value is big enough (small outliers)
		// limitation cause of an endless loop
		if ((indexes.size() == 0 && counter < 100) || (indexes.size() > 0 && maxValue >= fftValues[indexes.get(0)] * this.minMagnitudeValueFactor)) {
			this.extractHighestCeps(cepstralValues, sampleRate, fftValues, indexes, counter + 1);
		}

		return indexes;
	}
	
	/**
	 * Picks the largest remaining positive value, records its index when sampleRate / index
	 * falls within tolerance of any note frequency, then zeroes it in cepstralValues.
	 */
	public List<Integer> extractHighestCeps(double[] cepstralValues, float sampleRate, double[] samplesCopy, List<Integer> indexes, Integer counter  
			) {
		indexes = indexes != null ? indexes : new ArrayList<Integer>();
		counter = counter != null ? counter : 0;
		double maxValue;
		
		if (samplesCopy == null) {
			samplesCopy = new double[cepstralValues.length];
			for (int i = 0; i < cepstralValues.length; i++) {
				samplesCopy[i] = cepstralValues[i];
			}
		}
		
		do {
			maxValue = 0;
			int highestIndex = 0;
			
			// find highest value
			for (int i = 0; i < cepstralValues.length; i++) {
				if (cepstralValues[i] > maxValue) {
					maxValue = cepstralValues[i];
					highestIndex = i;
				}
			}
			
			// When no positive value is left, highestIndex is 0 and this float division yields
			// Infinity, which matches no note.
			double frequency = sampleRate / highestIndex;
			
			// cepstrum defines octave frequencies, so check if one of the frequencies is in the specific notes frequency spannings
			notes:
			for (Note note : Notes.INSTANCES.values()) {
				double[] frequencies = note.getFrequencies();
					
				for (double f : frequencies) {
					if (frequency > f - this.frequencyTolerance  && frequency  < f + this.frequencyTolerance) {
						indexes.add(highestIndex);
						break notes;
					}
				}
			}
			
			cepstralValues[highestIndex] = 0;
			counter++;
			
			// repeat until enough entries are collected and the new value is big enough (small outliers)
			// limitation cause of an endless loop
		} while ((indexes.size() == 0 && counter < 100) || (indexes.size() > 0 && maxValue >= samplesCopy[indexes.get(0)] * this.minMagnitudeValueFactor));

		return indexes;
	}
	
	/**
	 * Find Best Matching Notes
	 * @param resultMatches
	 * @return
	 */
	public List<FrequencyMatch> findBestMatchingNotes(Map<Note, FrequencyMatch> resultMatches) {
		List<FrequencyMatch> fmResult= new ArrayList<FrequencyMatch>();
		
		// analyze results
		for (FrequencyMatch fm : resultMatches.values()) {
			int frequencyHits = 0;
			double[] frequencies = fm.note.getFrequencies();

			for (double f : frequencies) {
				if (fm.overToneMatch.get(f)) {
					frequencyHits++;
				}
			}

			if (frequencyHits > 0) {
				fmResult.add(fm);
			}
		}
		
		Collections.sort(fmResult, new FrequencyMatchComparator());
		
		return fmResult;
	}
	

}
