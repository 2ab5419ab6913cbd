package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.data.AnalyzeResult;

/**
 * Adapts AutocorrelationAnalyzer's chord extraction to AutocorrelationCallback and passes the
 * array, limit and start bin through unchanged.
 */
final class ExtractChordCallback implements AutocorrelationAnalyzer.AutocorrelationCallback {
    private final Object analyzer;

    private AnalyzeResult callExtractChord(double[] autocorrelated, float bitmapLimit, int startBin) {
        return ((AutocorrelationAnalyzer) analyzer)
                .fm_mystage_mytranscription_core_analyzers_AutocorrelationAnalyzer_lambda$extractChord$0(autocorrelated, bitmapLimit, startBin);
    }

    /**
     * analyzer must be an AutocorrelationAnalyzer. The cast happens only inside analyze, so a
     * wrong type fails there with ClassCastException.
     */
    public ExtractChordCallback(Object analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public final AnalyzeResult analyze(double[] autocorrelated, float bitmapLimit, int startBin) {
        return callExtractChord(autocorrelated, bitmapLimit, startBin);
    }
}
