/*
 * Wraps the static AudioAnalyzer.analyzeNoteByAutocorrelation for one index, so note analysis can
 * run per index as a MultiThreadingProcessor task.
 */
package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs the alternate indexed AudioAnalyzer detectNote step.
 */
final class DetectNoteAltTask implements MultiThreadingProcessor.Task {
    private final AudioData audioData;

    private final int index;

    public DetectNoteAltTask(final int index, final AudioData audioData) {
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
        return AudioAnalyzer.analyzeNoteByAutocorrelation(audioData, index);
    }
}
