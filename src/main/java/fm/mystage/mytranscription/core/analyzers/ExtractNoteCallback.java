package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.data.AnalyzeResult;

/**
 * Adapts AutocorrelationAnalyzer's note extraction to AutocorrelationCallback and passes the
 * array, limit and start bin through unchanged.
 */
final class ExtractNoteCallback implements AutocorrelationAnalyzer.AutocorrelationCallback {
    private final Object analyzer;

    private AnalyzeResult callExtractNote(double[] autocorrelated, float bitmapLimit, int startBin) {
        return ((AutocorrelationAnalyzer) analyzer)
                .fm_mystage_mytranscription_core_analyzers_AutocorrelationAnalyzer_lambda$extractNote$1(autocorrelated, bitmapLimit, startBin);
    }

    /**
     * analyzer must be an AutocorrelationAnalyzer. The cast happens only inside analyze, so a
     * wrong type fails there with ClassCastException.
     */
    public ExtractNoteCallback(Object analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public final AnalyzeResult analyze(double[] autocorrelated, float bitmapLimit, int startBin) {
        return callExtractNote(autocorrelated, bitmapLimit, startBin);
    }
}
