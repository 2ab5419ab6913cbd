/*
 * Wraps one call to an AudioAnalyzer's detectChordOrEmpty for a fixed index. This lets many
 * indices run as parallel tasks through MultiThreadingProcessor.
 */
package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs the alternate indexed analyze step on the given analyzer.
 */
final class AnalyzeAltTask implements MultiThreadingProcessor.Task {
    private final AudioAnalyzer analyzer;

    private final AudioData audioData;

    private final int index;

    public AnalyzeAltTask(final int index, final AudioAnalyzer analyzer, final AudioData audioData) {
        this.index = index;
        this.analyzer = analyzer;
        this.audioData = audioData;
    }

    /**
     * Returns the analyzer's result as a plain Object; the caller must cast it.
     */
    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return analyzer.detectChordOrEmpty(audioData, index);
    }
}
