/*
 * Decodes a WAV file into float samples through javax.sound.sampled. The constructor reads the
 * whole file into bytes and wraps them in a stream. AudioSystem parses the header, and the format
 * is copied into the inherited fields. frameLength*frameSize sample bytes are then read and
 * decoded as 8- or 16-bit PCM, and the average volume is computed last. Exceptions at each step
 * are caught and printed, and the chain goes on with whatever the fields hold.
 */
package fm.mystage.mytranscription.data.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reads the amplitude data of a WAV file through the javax.sound API.
 */
public class JavaxSoundAPIWAVFile extends AudioData {

	private File wavFile;
	/**
	 * Raw sample bytes after the header, sized from frame count times frame size.
	 */
	private byte[] audioBytes;
	/**
	 * The whole file as read from disk, header included.
	 */
	private byte[] arrFile;
	private AudioInputStream audioInputStream;
	private ByteArrayInputStream bis;


	public JavaxSoundAPIWAVFile(String filename) {
        
		this.wavFile = new File(filename);
		extractAmplitudeFromFile();
		this.setAverageVolume();
	}

	private float[] extractAmplitudeFromFile() {
		try (FileInputStream in = new FileInputStream(wavFile)) {
			arrFile = new byte[(int) wavFile.length()];
			in.read(arrFile);
		} catch (Exception e) {
			System.out.println("SomeException : " + e.toString());
		}
		return extractAmplitudeFromFileByteArray(arrFile);
	}

	/**
	 * Decodes in the same way as AudioData.extractAudioDataFromByteArray. It relies on the format
	 * fields set by extractAmplitudeDataFromAudioInputStream beforehand.
	 */
	public float[] extractAmplitudeDataFromAmplitudeByteArray(
			byte[] audioBytes) {

		// convert to waveform (PCM)
		audioData = null;
		if (this.getSampleSizeInBits() == 16) {

			int samples = audioBytes.length / 2; // will need it below to create
													// the matrix

			// create matrix to hold wavecoefficients
			audioData = new float[samples];

			boolean bigEndian = this.isBigEndian();

			if (bigEndian) { // High byte first
				for (int i = 0; i < samples; i++) {
					byte MSB = audioBytes[2 * i];
					byte LSB = audioBytes[2 * i + 1];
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
			if (this.getEncoding().startsWith("PCM_SIGN")) {
				for (int i = 0; i < audioBytes.length; i++) {
					audioData[i] = audioBytes[i];
				}
			} else {
				for (int i = 0; i < audioBytes.length; i++) {
					audioData[i] = (audioBytes[i] & 255) - 128;
				}
			}
		}

		return this.audioData;

	}

	public float[] extractAmplitudeDataFromAudioInputStream(
			AudioInputStream audioInputStream) {

		AudioFormat audioFormat = audioInputStream.getFormat();
		// The format must be copied before decoding, because the decoder branches on sample size,
		// byte order and encoding.
		this.setSampleSizeInBits(audioFormat.getSampleSizeInBits());
		this.setBigEndian(audioFormat.isBigEndian());
		this.setFrameLength(audioInputStream.getFrameLength());
		this.setFrameRate(audioFormat.getFrameRate());
		this.setFrameSize(audioFormat.getFrameSize());
		this.setChannels(audioFormat.getChannels());
		this.setSampleRate(audioFormat.getSampleRate());
		this.setEncoding(audioFormat.getEncoding().toString());
		// For example, 44100 frames of 16-bit stereo (frame size 4) need 176400 bytes. Channels
		// are interleaved in each frame, so audioData alternates left and right values.
		audioBytes = new byte[(int) (this.getFrameLength() * this
				.getFrameSize())];

		// The cast keeps only whole seconds. For example, 100000 frames at 44100 Hz gives 2.267,
		// stored as 2.0, while durationMSec keeps 2267.57.
		this.durationSec = (long) (this.getFrameLength() / this
				.getFrameRate());
		this.durationMSec = (this.getFrameLength() / this
				.getFrameRate()) * 1000 ;
		System.out.println("The current signal has duration " + this.durationSec
				+ " Sec, " + this.getSampleSizeInBits() + " Bits");

		try {
			audioInputStream.read(audioBytes);
		} catch (IOException e) {
			System.out.println("IOException during reading audioBytes");
			e.printStackTrace();
		}
		return extractAmplitudeDataFromAmplitudeByteArray(audioBytes);
	}

	public float[] extractAmplitudeFromFileByteArray(byte[] byteFile) {
		bis = new ByteArrayInputStream(byteFile);
		return extractAmplitudeFromFileByteArrayInputStream(bis);

	}

	public float[] extractAmplitudeFromFileByteArrayInputStream(
			ByteArrayInputStream bis) {

		try {
			// If parsing fails, the field keeps its previous value, which is null on the first
			// call, and that value is passed on below.
			audioInputStream = AudioSystem.getAudioInputStream(bis);
		} catch (UnsupportedAudioFileException e) {
			System.out
					.println("unsupported file type, during extract amplitude");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IOException during extracting amplitude");
			e.printStackTrace();
		}
		return extractAmplitudeDataFromAudioInputStream(audioInputStream);

	}

	/**
	 * Each output moves halfway from the previous smoothed value toward the current sample, e.g.
	 * samples 0,10,10 give y[1]=5, y[2]=7.5. y[0] is the first sample; an empty array throws.
	 */
	public float[] getSmoothedAudioData() {
		
		float[] y = new float[audioData.length];
		float ySmooth = audioData[0];
		y[0] = ySmooth;
		for (int i = 1; i < audioData.length; i++) {
			ySmooth = ySmooth + (audioData[i] - ySmooth) / 2;
			y[i] = ySmooth;
		}
		return y;
	}

	public void setVolumeLevel(int vol) {
		if(audioData != null) {
		for (int i = 0; i < audioData.length; i++ ) {
			audioData[i] = audioData[i];
		}
		}
	}
}
