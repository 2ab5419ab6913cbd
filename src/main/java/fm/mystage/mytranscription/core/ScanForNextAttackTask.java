/*
 * Wraps one call to an AudioAnalyzer's scanAt for a fixed index, so attack scanning can run per
 * index as a MultiThreadingProcessor task.
 */
package fm.mystage.mytranscription.core;

/**
 * Runs one indexed scanForNextAttack step on the given analyzer.
 */
final class ScanForNextAttackTask implements MultiThreadingProcessor.Task {
    private final AudioAnalyzer analyzer;

    private final float[] samples;

    private final int index;

    public ScanForNextAttackTask(final int index, final AudioAnalyzer analyzer, final float[] samples) {
        this.index = index;
        this.analyzer = analyzer;
        // Keeps the caller's array reference, so all tasks built from the same array read the same
        // samples.
        this.samples = samples;
    }

    public final Object run() {
        return invoke();
    }

    private final Object invoke() {
        return analyzer.scanAt(samples, index);
    }
}
