/*
 * Lets code that expects an AutocorrelationCallback run the analyzer's note extraction; it mirrors
 * the chord callback and differs only in which analyzer method it calls.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.data.AnalyzeResult;

/**
 * Adapts AutocorrelationAnalyzer's note extraction to AutocorrelationCallback and passes the
 * array, sample rate and bins through unchanged.
 */
final class ExtractNoteCallback implements AutocorrelationAnalyzer.AutocorrelationCallback {
    /**
     * Fixed at construction; a null analyzer makes each analyze call throw NullPointerException.
     */
    private final AutocorrelationAnalyzer analyzer;

    /**
     * Returns the analyzer's result as is, with no checks or changes.
     */
    private AnalyzeResult callExtractNote(double[] autocorrelated, float sampleRate, int bins) {
        return analyzer.extractNoteFromAutocorrelation(autocorrelated, sampleRate, bins);
    }

    public ExtractNoteCallback(AutocorrelationAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public final AnalyzeResult analyze(double[] autocorrelated, float sampleRate, int bins) {
        return callExtractNote(autocorrelated, sampleRate, bins);
    }
}
