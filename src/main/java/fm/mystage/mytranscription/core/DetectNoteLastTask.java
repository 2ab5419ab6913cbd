package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * Runs the last indexed AudioAnalyzer detectNote step. A non-AudioData value fails with
 * ClassCastException only when run is called.
 */
final class DetectNoteLastTask implements MultiThreadingProcessor.Task {
    private final Object audioData;

    private final int index;

    public DetectNoteLastTask(final int index, final Object audioData) {
        this.index = index;
        this.audioData = audioData;
    }

    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return fm.mystage.mytranscription.core.AudioAnalyzer
                .fm_mystage_mytranscription_core_AudioAnalyzer_lambda$detectNote$4((AudioData) audioData, index);
    }
}
