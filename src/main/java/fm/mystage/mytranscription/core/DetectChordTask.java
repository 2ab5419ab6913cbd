/*
 * Wraps the static AudioAnalyzer.analyzeChordByFFT for one index, so chord analysis can run per
 * index as a MultiThreadingProcessor task.
 */
package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs one indexed AudioAnalyzer detectChord step.
 */
final class DetectChordTask implements MultiThreadingProcessor.Task {
    private final AudioData audioData;

    private final int index;

    public DetectChordTask(final int index, final AudioData audioData) {
        this.index = index;
        this.audioData = audioData;
    }

    /**
     * The result comes back untyped as Object.
     */
    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return AudioAnalyzer.analyzeChordByFFT(audioData, index);
    }
}
