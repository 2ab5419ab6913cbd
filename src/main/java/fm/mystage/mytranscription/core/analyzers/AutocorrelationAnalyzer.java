/*
 * Finds notes or chords in a frame of audio by computing the frame's circular autocorrelation with
 * an FFT and passing it to a callback. A static map holds one analyzer per Instances constant.
 * getInstance reruns configure whenever the global detection level differs from the level last
 * loaded, so the tolerance, factor and bin count follow the current settings. The chord path sends
 * the smoothed, zero-padded autocorrelation through FFTAnalyzer's magnitude and match steps and
 * then prunes weak matches. The note path takes a base frequency from PeakAnalyzer and marks the
 * notes near it and near its octave.
 */
package fm.mystage.mytranscription.core.analyzers;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.MagnitudeComparator;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

public class AutocorrelationAnalyzer extends AbstractAnalyzer {
	
	/**
	 * Filled once when the class loads, with one entry for each Instances constant; getInstance
	 * only reads it.
	 */
	public static Map<Instances, AutocorrelationAnalyzer> instances = new HashMap<>();
	
	static {
		for (Instances i : Instances.values()) {
			instances.put(i, new AutocorrelationAnalyzer(i));
		}
	}
	
	@FunctionalInterface
	public interface AutocorrelationCallback {
		public AnalyzeResult analyze(double[] autoCorrelationResult, float sampleRate, int bins);
	}

	/**
	 * Half-width in Hz of the open window around a note frequency that analyzeNote accepts.
	 */
	private float frequencyTolerance;
	/**
	 * Fraction of the best match count a chord match must reach to be kept, e.g. 0.5 with a best
	 * count of 8 keeps matches of 4 or more.
	 */
	private float matchResultsFactor;
	/**
	 * Number of frames extracted when the caller supplies no data array.
	 */
	private int bins;
	/**
	 * Detection level in effect at the last configure; getInstance compares the current level with
	 * it.
	 */
	private DetectionLevel detectionLevel;

	public AutocorrelationAnalyzer(Instances instance) {
		super(instance);
		configure();
	}
	
	/**
	 * A supplied data array sets bins to its length; with null data, bins frames are extracted
	 * from fileStartFrameIndex.
	 */
	private AnalyzeResult analyze(AudioData audioData, int fileStartFrameIndex, double[] data, AutocorrelationCallback workFunction, boolean offset) {
		float sampleRate = audioData.getSampleRate();
		// A caller-supplied array decides the length, so bins later reflects that array rather
		// than the configured value.
		int bins = data != null ? data.length : this.bins;
		
		if (data == null) {
			if (!offset) {
				data = SampleModifier.extractFramesToTransform (fileStartFrameIndex, sampleRate, audioData.getAudioData(), bins);
			} else {
				data = SampleModifier.extractFramesToTransform (fileStartFrameIndex, sampleRate, audioData.getAudioData(), bins);
			}
		}
		
		// The callback receives the autocorrelation together with the sample rate and the
		// effective bin count.
		double[] samples = this.fftAutoCorrelation(data);
		
		return workFunction.analyze(samples, sampleRate, bins);
	}
	
	
	private AnalyzeResult analyzeChord(double[] samples, float sampleRate, int bins) {
		AnalyzeResult analyzeResult = null;
		
		Complex[] fftResults = FFTAnalyzer.getInstance(this.instance).processFourierTransformation(samples, false);
		// The last argument uses integer division of bins by the padded sample length.
		List<Magnitude> magnitudes = FFTAnalyzer.getInstance(this.instance).extractMagnitudes(fftResults, sampleRate, bins / samples.length);
		Collections.sort(magnitudes, new  MagnitudeComparator());
		magnitudes = FFTAnalyzer.getInstance(this.instance).filterMagnitudes(magnitudes);	
		List<FrequencyMatch> matches = FFTAnalyzer.getInstance(this.instance).findBestMatches(sampleRate, magnitudes);
		
		analyzeResult = FFTAnalyzer.getInstance(this.instance).analyzeFreuqencyMatches(matches);
		analyzeResult.setOrigin(AnalyzeResult.Origin.AUTOCORRELATION);
		
		// Finds the match with the highest count; on a tie the first one seen is kept.
		FrequencyMatch bestMatch = null;
		for (FrequencyMatch match : analyzeResult.getFrequencyMatches()) {
			if (bestMatch == null || match.matches > bestMatch.matches) {
				bestMatch = match;
			}
		}
		
		// No pruning happens when the result holds no matches.
		if (bestMatch != null) {
			int boundary = bestMatch.matches;
			Iterator<FrequencyMatch> iterator = analyzeResult.getFrequencyMatches().iterator();
			while (iterator.hasNext()) {
				// For example, a best count of 10 and a factor of 0.6 remove every match below 6.
				if (iterator.next().matches < (boundary * this.matchResultsFactor))
					iterator.remove();
			}
		}
		
		return analyzeResult;
	}
		
	/*
	 * Assumes only one note to be played at once
	 * Uses Peakanalyzer to detect the base frequency
	 */
	private AnalyzeResult analyzeNote(double[] samples, float sampleRate, int bins) {
		AnalyzeResult analyzeResult = new AnalyzeResult(AnalyzeResult.Origin.AUTOCORRELATION);
		// Only the first quarter of the lags goes to PeakAnalyzer. For example, 4096 samples give
		// 1024 lags.
		double[] slice = new double[samples.length / 4];
		
		for (int i = 0; i < slice.length; i++) {
			slice[i] = samples[i];
		}
		
		Map<Note, FrequencyMatch> freqMats = FrequencyMatch.getFrequencyMatchesMap();
		double[] basicFrequencies = new double[2];
		basicFrequencies[0] = PeakAnalyzer.getInstance(this.instance).extractBaseFrequency(sampleRate, slice);
		// The octave above the base is tested as a second candidate, so a note near either
		// frequency is recorded.
		basicFrequencies[1] = basicFrequencies[0] * 2;
		
		
		for (double basicFrequency : basicFrequencies) {
			for (Note note : Notes.INSTANCES.values()) {
				// The window is open, e.g. a 440 Hz note with a tolerance of 5 accepts only values
				// strictly between 435 and 445.
				if (basicFrequency > note.getFrequency() - this.frequencyTolerance  && basicFrequency  < note.getFrequency() + this.frequencyTolerance) {
					freqMats.get(note).overToneMatch.put(basicFrequency, true);
					analyzeResult.getFrequencyMatches().add(freqMats.get(note));
			        freqMats.get(note).incrementMatches();
				}
			}				
		}
		
		return analyzeResult;
	}
	
	public static AutocorrelationAnalyzer getInstance(Instances instance) {
		AutocorrelationAnalyzer autocorrelationAnalyzer = instances.get(instance);
		
		// ensure to reconfigure when needed
		if (Settings.getDetectionLevel() != autocorrelationAnalyzer.detectionLevel) {
			// This keeps the singleton's tolerance, factor and bins in line with a detection level
			// changed after construction.
			autocorrelationAnalyzer.configure();
		}
		
		return autocorrelationAnalyzer;
	}
	
	public void configure() {
		this.detectionLevel =  Settings.getDetectionLevel();
		this.frequencyTolerance = this.getFloatSetting("AUTOCORRELATION.FREQUENCY_TOLERANCE");
		this.matchResultsFactor = this.getFloatSetting("AUTOCORRELATION.MATCH_RESULTS_FACTOR");
		this.bins = this.getIntSetting("BINS");
	}

	public AnalyzeResult extractChord(AudioData audioData, int fileStartFrameIndex) {
		return this.extractChord(audioData, fileStartFrameIndex, null);
	}
	
	public AnalyzeResult extractChord(AudioData audioData, int fileStartFrameIndex, double[] data) {	
		return this.analyze(audioData, fileStartFrameIndex, data, new ExtractChordCallback(this), false);
	}

	/**
	 * The chord path pads with zeros after smoothing, while the note path below only smooths.
	 */
	AnalyzeResult extractChordFromAutocorrelation(double[] input, float sampleRate, int bins) {
		double[] samples = SampleModifier.zeroPad(SampleModifier.smoothPeaks(input));
		return this.analyzeChord(samples, sampleRate, bins);
	}
	
	public AnalyzeResult extractNote(AudioData audioData, int fileStartFrameIndex) {
		return this.extractNote(audioData, fileStartFrameIndex, null);
	}
	
	public AnalyzeResult extractNote(AudioData audioData, int fileStartFrameIndex, double[] data) {	
		return this.analyze(audioData, fileStartFrameIndex, data, new ExtractNoteCallback(this), true);
	}

	AnalyzeResult extractNoteFromAutocorrelation(double[] input, float sampleRate, int bins) {
		double[] samples = SampleModifier.smoothPeaks(input);
		return this.analyzeNote(samples, sampleRate, bins);
	}
	
	/*
	 * Calculate Auto correlation: Multiply Spectrum with its complex conjugate -> Inverse FFT
	 */
	public double[] fftAutoCorrelation(double[] data) {
		// The input is copied because realForward overwrites its array with the spectrum.
		double[] working = new double[data.length];
		
		for (int i = 0; i < data.length; i++) {
		   working[i] = data[i];       
		}

		double[] power = new double[working.length];
		int n = working.length;

		// always forward
		new DoubleFFT_1D(n).realForward(working);
		
		// calc power
		power[0] = this.sqr(working[0]);
		// In JTransforms' packed layout for even n, working[0] and working[1] hold the purely real
		// DC and Nyquist terms, so each is squared on its own.
		power[1] = this.sqr(working[1]);
		
		// Each following pair is the real and imaginary part of one bin. Its squared magnitude
		// goes in the real slot and the imaginary slot is zeroed, because the spectrum times its
		// conjugate is real. The loop reads working[a + 1] for a up to n - 2, so it expects an
		// even n.
		for (int a = 2; a < n; a += 2) {
			power[a] = this.sqr(working[a]) + this.sqr(working[a + 1]);
			power[a + 1] = 0;
		}
		
		// inverse
		new DoubleFFT_1D(n).realInverse(power, true);
		return power;
	}

	/**
	 * A direct O(n²) circular autocorrelation for comparison with the FFT result. For example, {1,
	 * 2, 3} gives {14, 11, 11}.
	 */
	public double[] processBruteForceAutocorrelation(double[] in) {
		double[] out = new double[in.length];
		Arrays.fill(out, 0);
		int n = in.length;
		for (int lag = 0; lag < n; lag++) {
			for (int index = 0; index < n; index++) {
				// Adding n before the modulo keeps the index non-negative when lag exceeds index.
				int at2 = (n + index - lag) % n;  // At2 = At module n
				out[lag] += in[index] * in[at2];  // Accumulate products
			}
		}

		return out;
	}

	/**
	 * The same computation as above, but the sums are accumulated in float precision.
	 */
	public float[] processBruteForceAutocorrelation(float[] in) {
		float[] out = new float[in.length];
		Arrays.fill(out, 0);
		int n = in.length;
		for (int lag = 0; lag < n; lag++) {
			for (int index = 0; index < n; index++) {
				int at2 = (n + index - lag) % n;  
				out[lag] += in[index] * in[at2];
			}
		}

		return out;
	}
	
	public double sqr(double x) {
		return  x * x;
	 }

}
