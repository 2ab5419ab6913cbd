/*
 * Lets code that expects an AutocorrelationCallback run the analyzer's chord extraction, so a
 * caller can pick chord or note handling by choosing which callback object to pass.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.data.AnalyzeResult;

/**
 * Adapts AutocorrelationAnalyzer's chord extraction to AutocorrelationCallback and passes the
 * array, sample rate and bins through unchanged.
 */
final class ExtractChordCallback implements AutocorrelationAnalyzer.AutocorrelationCallback {
    /**
     * Set once by the constructor; if it is null, every analyze call throws NullPointerException.
     */
    private final AutocorrelationAnalyzer analyzer;

    /**
     * The AnalyzeResult is whatever the analyzer returns; nothing is added or checked here.
     */
    private AnalyzeResult callExtractChord(double[] autocorrelated, float sampleRate, int bins) {
        return analyzer.extractChordFromAutocorrelation(autocorrelated, sampleRate, bins);
    }

    public ExtractChordCallback(AutocorrelationAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public final AnalyzeResult analyze(double[] autocorrelated, float sampleRate, int bins) {
        return callExtractChord(autocorrelated, sampleRate, bins);
    }
}
