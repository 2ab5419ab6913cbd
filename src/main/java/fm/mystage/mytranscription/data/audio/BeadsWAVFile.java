package fm.mystage.mytranscription.data.audio;

import java.io.IOException;

import net.beadsproject.beads.data.audiofile.FileFormatException;
import net.beadsproject.beads.data.audiofile.OperationUnsupportedException;
import net.beadsproject.beads.data.audiofile.WavFileReaderWriter;

/**
 * BeadsWAV class is here to provide more easy access to the WavFileReaderWriter of the Beads library
 * 
 * @see JavaxSoundAPIWAVFile
 * 
 */
public class BeadsWAVFile extends AudioData {

	/**
	 * Constructs the BeadsWAVFile object.
	 * 
	 * @param filename
	 *            a String with the name of file to be read
	 * @throws IOException
	 * @throws OperationUnsupportedException
	 * @throws FileFormatException
	 */
	public BeadsWAVFile(String filename) throws IOException,
			OperationUnsupportedException, FileFormatException {

		WavFileReaderWriter infile = new WavFileReaderWriter();

		// Only index 0 of the returned arrays is kept.
		audioData = infile.readAudioFile(filename)[0];
		
		for ( int i = 0; i < this.audioData.length; i++) {
			// Scaling keeps magnitudes large enough that the integer average in setAverageVolume
			// does not truncate to zero, e.g. 0.004 becomes 400.
			audioData[i] = 100000 * audioData[i];   // rescale
		}
		
		// set properties
		this.setBigEndian(infile.getSampleAudioFormat().bigEndian);
		this.setChannels(infile.getSampleAudioFormat().channels);
		this.setSampleRate(infile.getSampleAudioFormat().sampleRate);
		this.setSampleSizeInBits(infile.getSampleAudioFormat().bitDepth);
		// Must follow the sample fill above. Frame, encoding and duration fields keep their
		// defaults for this reader.
		this.setAverageVolume(); // this is only the absolute average
		
		System.out.println(this.toString());
				
	}


	@Override
	public String toString() {
		return "[sampleSizeInBits=" + sampleSizeInBits + ", frameRate="
				+ frameRate + ", frameLength=" + frameLength + ", bigEndian="
				+ bigEndian + ", encoding=" + encoding + ", frameSize="
				+ frameSize + ", channels=" + channels + ", sampleRate="
				+ sampleRate + ", averageVolume=" + averageVolume
				+ ", durationSec=" + durationSec + ", durationMSec="
				+ durationMSec + "]";
	}

}
