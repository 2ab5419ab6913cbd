/*
 * Checks that the WAV readers turn samples into floats: 8-bit unsigned PCM, read from a file or
 * decoded straight from bytes, comes out centred on zero. The Beads reader's average volume must
 * match the mean absolute sample of a six-second recording.
 */
package fm.mystage.mytranscription.data.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fm.mystage.mytranscription.TestWav;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEightBitUnsignedSamplesAroundZero() throws Exception {
        // Unsigned bytes lose 128 each: 0→-128, 128→0, 255→127.
        byte[] bytes = {0, (byte) 128, (byte) 255};
        File wav = folder.newFile("8bit.wav");
        // The format is 44100 Hz, 8 bits, mono, unsigned and little-endian, and the 3 is the frame
        // count.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(44100, 8, 1, false, false), 3),
                AudioFileFormat.Type.WAVE, wav);
        assertArrayEquals(new float[]{-128, 0, 127}, new JavaxSoundAPIWAVFile(wav.getPath()).getAudioData(), 0);

        // The same conversion runs without a file; only the sample size and encoding are set.
        AudioData data = new AudioData();
        data.setSampleSizeInBits(8);
        data.setEncoding("PCM_UNSIGNED");
        assertArrayEquals(new float[]{-128, 0, 127}, data.extractAudioDataFromByteArray(bytes), 0);
    }

    @Test
    public void averagesTheVolumeOfALongRecording() throws Exception {
        BeadsWAVFile song = new BeadsWAVFile(TestWav.write(folder.newFile("long.wav"), 1, "A2", "C3", "E3", "A2", "C3", "E3").getPath());
        double sum = 0;
        for (float sample : song.getAudioData()) {
            sum += Math.abs(sample);
        }
        // The mean of |sample| over every sample must agree with getAverageVolume to within 1.
        assertEquals(sum / song.getAudioData().length, song.getAverageVolume(), 1);
    }
}
