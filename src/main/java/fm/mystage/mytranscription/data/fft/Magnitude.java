/*
 * Plain mutable record of one bin; MagnitudeComparator orders them strongest first.
 */
package fm.mystage.mytranscription.data.fft;

/**
 * One spectrum bin: its magnitude value, frequency, phase in degrees and one-based index.
 */
public class Magnitude {
	public double value;
	public double frequency;
	public double phase;
	public int index;
	public boolean maxMagnitude = false;
}
