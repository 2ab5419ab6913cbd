/*
 * Builds reproducible test audio in memory and writes it as WAV: samples lays seeded noise over
 * the whole buffer and mixes each sound into its own slot after a one-second lead, and write packs
 * the result as little-endian bytes.
 */
package fm.mystage.mytranscription;

import fm.mystage.mytranscription.data.notes.Notes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes 16-bit mono 44100 Hz test recordings: one second of quiet room noise, then each sound
 * (one note, or several notes for a chord) with six harmonics, a short attack and a slow decay.
 */
public class TestWav {

    public static short[] samples(double soundSeconds, String... sounds) {
        int lead = 44100, length = (int) (soundSeconds * 44100);
        // Lead, one slot per sound and a half-second tail; e.g. 0.75 s and three sounds give 44100
        // + 3·33075 + 22050 = 165375 samples, and zero seconds leaves 66150 samples of noise.
        double[] samples = new double[lead + length * sounds.length + 22050];
        // Fixed seed, so every run writes the same noise.
        Random random = new Random(1);
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (random.nextDouble() - 0.5) * 0.002;
        }
        for (int s = 0; s < sounds.length; s++) {
            // A comma lists the notes of a chord; each name must be in the Notes registry.
            String[] notes = sounds[s].split(",");
            for (int i = 0; i < length; i++) {
                double value = 0;
                for (String note : notes) {
                    double frequency = Notes.INSTANCES.get(note).getFrequency();
                    for (int k = 1; k <= 6; k++) {
                        value += Math.sin(2 * Math.PI * frequency * k * i / 44100) / k;
                    }
                }
                // Gain ramps up over 220 samples and decays as exp(-1.5 t); harmonic weights sum
                // to at most 2.45, so even a lone note peaks near 0.61 and stays clear of
                // clipping.
                samples[lead + s * length + i] += 0.25 * Math.min(1, i / 220.0) * Math.exp(-1.5 * i / 44100) * value / notes.length;
            }
        }
        short[] pcm = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            pcm[i] = (short) Math.round(samples[i] * 32767);
        }
        return pcm;
    }

    public static File write(File file, double soundSeconds, String... sounds) throws Exception {
        short[] samples = samples(soundSeconds, sounds);
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(44100, 16, 1, true, false), samples.length);
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file);
        return file;
    }
}
