package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs the alternate indexed analyze step on the given analyzer. Both arguments are cast on run,
 * so wrong types fail only then.
 */
final class AnalyzeAltTask implements MultiThreadingProcessor.Task {
    private final Object analyzer;

    private final Object audioData;

    private final int index;

    public AnalyzeAltTask(final int index, final Object analyzer, final Object audioData) {
        this.index = index;
        this.analyzer = analyzer;
        this.audioData = audioData;
    }

    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return ((AudioAnalyzer) analyzer)
                .fm_mystage_mytranscription_core_AudioAnalyzer_lambda$analyze$1((AudioData) audioData, index);
    }
}
