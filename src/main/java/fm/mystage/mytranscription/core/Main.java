/*
 * Command-line entry point that analyzes the WAV file named by the WAV_FILE setting. It
 * initializes chord instances, then wires the file into an AudioInput and an AudioAnalyzer, runs
 * noise detection and the analysis, and exits the JVM.
 */
package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.mytranscription.data.guitar.chords.Chords;

public class Main {

    public static void main(String[] args) throws Exception {

        Chords.initInstances();

        // RECORD only triggers a message here; the file path below is used in either case.
        boolean record = Settings.getBoolean(Settings.RECORD);

        if (record) {
            System.out.println("Starting audio record");
        }

        BeadsWAVFile audioFile = new BeadsWAVFile(Settings.getProperty(Settings.WAV_FILE));
        AudioInput audioInput = new AudioInput();
        audioInput.setAudioData(audioFile);
        AudioAnalyzer analyzer = new AudioAnalyzer();
        analyzer.setAudioInput(audioInput);
        analyzer.detectNoise(audioInput);
        analyzer.disableExtremeMode();

        // Passes a callback that does nothing and null as the second argument, so results are not
        // consumed here.
        analyzer.analyze(d -> {
        }, null);

        System.out.println("Exit");
        // Forces the JVM to exit, ending any non-daemon threads the analysis may have left
        // running.
        System.exit(0);
    }
}
