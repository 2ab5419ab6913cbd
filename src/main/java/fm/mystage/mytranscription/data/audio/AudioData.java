/*
 * Holds the format properties and decoded samples of one PCM audio signal. Subclasses fill the
 * format fields, then turn raw sample bytes into the float array audioData, which setAverageVolume
 * and the getters read. extractAudioDataFromByteArray must run after sampleSizeInBits, bigEndian
 * and, for 8 bits, encoding are set, because it reads them to choose how to decode.
 */
package fm.mystage.mytranscription.data.audio;

public class AudioData {

	protected int sampleSizeInBits;
	protected float frameRate;
	protected long frameLength;
	protected boolean bigEndian;
	protected String encoding;
	protected int frameSize;
	protected int channels;
	protected float sampleRate;
	protected int averageVolume;
	protected double durationSec; 
	protected double durationMSec;
	
	/**
	 * One entry per sample, kept in the integer range of the source bit depth rather than scaled
	 * to -1..1. It stays null until a decode or setAudioData fills it.
	 */
	protected float[] audioData;

	public float[] extractAudioDataFromByteArray(byte[] audioBytes) {
		audioData = null;
		// Only 16-bit and 8-bit samples are decoded. Any other size leaves audioData null and
		// returns null.
		if (this.getSampleSizeInBits() == 16) {
			// With an odd byte count, the last byte is dropped by the integer division.
			int samples = audioBytes.length / 2;
			audioData = new float[samples];

			if (this.isBigEndian()) { // High byte first
				for (int i = 0; i < samples; i++) {
					byte MSB = audioBytes[2 * i];
					byte LSB = audioBytes[2 * i + 1];
					// The shift sign-extends MSB, and the mask keeps LSB in 0..255 so it cannot
					// sign-extend. For example, MSB 0xFF and LSB 0x38 give -256 | 56 = -200.
					audioData[i] = MSB << 8 | (255 & LSB);
				}
			} else { // Low Byte first
				for (int i = 0; i < samples; i++) {
					byte LSB = audioBytes[2 * i];
					byte MSB = audioBytes[2 * i + 1];
					audioData[i] = MSB << 8 | (255 & LSB);
				}
			}
            
		} else if (this.getSampleSizeInBits() == 8) {
			audioData = new float[audioBytes.length];
			// Encoding must be non-null here, or startsWith throws NullPointerException. Signed
			// bytes are copied as they are, in -128..127.
			if (this.getEncoding().startsWith("PCM_SIGN")) {				
				for (int i = 0; i < audioBytes.length; i++) {					
					audioData[i] = audioBytes[i];
				}
			} else {
				for (int i = 0; i < audioBytes.length; i++) {
					// Unsigned bytes are centred on zero, so 0x80 becomes 0, 0x00 becomes -128 and
					// 0xFF becomes 127.
					audioData[i] = (audioBytes[i] & 255) - 128;
			}
			}
		}

		// Returns the same array that is now stored in the field, not a copy.
		return audioData;
	}

	/**
	 * Returns the stored array itself, so a caller that writes to it changes this object's
	 * samples.
	 */
	public float[] getAudioData() {
		return audioData;
	}

	/**
	 * Copies the samples element by element, so later edits to the result leave audioData
	 * unchanged. It throws NullPointerException if nothing has been decoded yet.
	 */
	public float[] getAudioDataClone() {
		float[] res = new float[this.audioData.length];
		for (int i = 0; i < res.length; i ++) {
			res[i] = audioData[i];
		}
		return res;
	}

	public int getAverageVolume() {
		return averageVolume;
	}

	public int getChannels() {
		return channels;
	}

	public double getDurationMSec() {
		return durationMSec;
	}

	public double getDurationSec() {
		return durationSec;
	}

	public String getEncoding() {
		return encoding;
	}

	public long getFrameLength() {
		return frameLength;
	}

	public float getFrameRate() {
		return frameRate;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	public void setAudioData(float[] audioData) {
		this.audioData = audioData;
	}

	/**
	 * Adds to the existing averageVolume, so it must start at zero. The sum is a long and each value
	 * is truncated, e.g. |-3| then |4.5| gives 3, then 7, and 7/2 = 3. An empty array divides by zero
	 * and throws ArithmeticException.
	 */
	public void setAverageVolume() {
		long sum = averageVolume;
		for (float d : this.audioData) {
			sum += (long) Math.abs(d);
		}
		averageVolume = (int) (sum / this.audioData.length);
	}

	public void setAverageVolume(int averageVolume) {
		this.averageVolume = averageVolume;
	}

	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void setDurationMSec(double durationMSec) {
		this.durationMSec = durationMSec;
	}

	public void setDurationSec(double durationSec) {
		this.durationSec = durationSec;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setFrameLength(long frameLength) {
		this.frameLength = frameLength;
	}

	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	public void setSampleRate(float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSampleSizeInBits(int sampleSizeInBits) {
		this.sampleSizeInBits = sampleSizeInBits;
	}

}
