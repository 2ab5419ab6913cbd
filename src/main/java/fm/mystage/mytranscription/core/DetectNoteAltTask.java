package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs the alternate indexed AudioAnalyzer detectNote step. A non-AudioData value fails with
 * ClassCastException only when run.
 */
final class DetectNoteAltTask implements MultiThreadingProcessor.Task {
    private final Object audioData;

    private final int index;

    public DetectNoteAltTask(final int index, final Object audioData) {
        this.index = index;
        this.audioData = audioData;
    }

    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return fm.mystage.mytranscription.core.AudioAnalyzer
                .fm_mystage_mytranscription_core_AudioAnalyzer_lambda$detectNote$3((AudioData) audioData, index);
    }
}
