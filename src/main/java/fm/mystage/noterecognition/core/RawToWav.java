package fm.mystage.noterecognition.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps the raw recording in a 44-byte PCM WAV header: mono, 16-bit, 44100 Hz.
 */
public class RawToWav {
	
	
	private static final String LOG_TAG = "RawToWave";
	
	/**
	 * Return Array of bytes read from file.
	 * @param f - File to work with
	 */
	static byte[] fullyReadFileToBytes(File f) throws IOException {
		// The size is taken once. Reads repeat until that many bytes are copied.
		int size = (int) f.length();
		byte bytes[] = new byte[size];
		byte tmpBuff[] = new byte[size];
		FileInputStream fis = new FileInputStream(f);
		try {

			int read = fis.read(bytes, 0, size);
			if (read < size) {
				int remain = size - read;
				while (remain > 0) {
					read = fis.read(tmpBuff, 0, remain);
					System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
					remain -= read;
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			fis.close();
		}

		return bytes;
	}

	/**
	 * 
	 * @param rawFile
	 *            This is the RAW file you want to add the header to
	 * @param waveFile
	 *            This is the wave file that will be created
	 * @throws IOException
	 */
	public static void rawToWave(final File rawFile, final File waveFile)
			throws IOException 
	{

		if(rawFile == null || waveFile == null){
			return;
		}
		
		BufferedOutputStream output = null;
		BufferedInputStream input = null;
		
		int rawLen = (int) rawFile.length();

		try {
			output = new BufferedOutputStream(new FileOutputStream(waveFile));
			input = new BufferedInputStream(new FileInputStream(rawFile));
			
			// WAVE header
			writeString(output, "RIFF"); // chunk id
			// The chunk size excludes the 8 bytes of "RIFF" and the size field: 44 - 8 = 36, plus
			// the data.
			writeInt(output, 36 + rawLen); // chunk size
			writeString(output, "WAVE"); // format
			writeString(output, "fmt "); // subchunk 1 id
			writeInt(output, 16); // subchunk 1 size
			writeShort(output, (short) 1); // audio format (1 = PCM)
			writeShort(output, (short) 1); // number of channels
			writeInt(output, 44100); // sample rate
			// 44100 samples times 1 channel times 2 bytes.
			writeInt(output, 88200); // byte rate
			writeShort(output, (short) 2); // block align
			writeShort(output, (short) 16); // bits per sample
			writeString(output, "data"); // subchunk 2 id
			writeInt(output, rawLen); // subchunk 2 size

			byte rawData[] = new byte[4096];

			while((rawLen = input.read(rawData)) > 0){
			
				int pointer = rawLen;
			
				// A short last read is cut to its length so stale bytes are not converted. An odd
				// trailing byte is dropped by the division.
				if(pointer < 4096){ 
					byte[] tmp = new byte[pointer];
					for (int i = 0; i < pointer; i++) {
						tmp[i] = rawData[i];
					}
					
					rawData = tmp;
					
				}
				
				short[] int16 = new short[rawData.length / 2];
	
			    // the raw recording holds big endian shorts
				ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(int16);
	
				// writing the data
				for (short sh : int16) {
					// The big-endian samples are written back little-endian, as WAV requires.
					writeShort(output, sh);
				}
			}
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * write(int) keeps only the low 8 bits, so this emits little-endian bytes: 44100 (0xAC44)
	 * becomes 44 AC 00 00.
	 */
	private static void writeInt(final BufferedOutputStream output, final int value)
			throws IOException {
		output.write(value >> 0);
		output.write(value >> 8);
		output.write(value >> 16);
		output.write(value >> 24);
	}

	private static void writeShort(final BufferedOutputStream output, final short value)
			throws IOException {
		output.write(value >> 0);
		output.write(value >> 8);
	}

	/**
	 * One byte per char, so only ASCII tags come out correct.
	 */
	private static void writeString(final BufferedOutputStream output, final String value)
			throws IOException {
		for (int i = 0; i < value.length(); i++) {
			output.write(value.charAt(i));
		}
	}
}
