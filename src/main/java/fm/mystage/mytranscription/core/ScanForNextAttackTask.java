package fm.mystage.mytranscription.core;

/**
 * Runs one indexed scanForNextAttack step on the given analyzer. The samples must be a float[], or
 * run throws ClassCastException.
 */
final class ScanForNextAttackTask implements MultiThreadingProcessor.Task {
    private final Object analyzer;

    private final Object samples;

    private final int index;

    public ScanForNextAttackTask(final int index, final Object analyzer, final Object samples) {
        this.index = index;
        this.analyzer = analyzer;
        this.samples = samples;
    }

    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return ((AudioAnalyzer) analyzer)
                .fm_mystage_mytranscription_core_AudioAnalyzer_lambda$scanForNextAttack$7((float[]) samples, index);
    }
}
