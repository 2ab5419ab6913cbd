package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs one indexed AudioAnalyzer detectChord step. The data is stored as Object, so a
 * non-AudioData value fails with ClassCastException only on run.
 */
final class DetectChordTask implements MultiThreadingProcessor.Task {
    private final Object audioData;

    private final int index;

    public DetectChordTask(final int index, final Object audioData) {
        this.index = index;
        this.audioData = audioData;
    }

    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return fm.mystage.mytranscription.core.AudioAnalyzer
                .fm_mystage_mytranscription_core_AudioAnalyzer_lambda$detectChord$5((AudioData) audioData, index);
    }
}
