package fm.mystage.mytranscription.data.inherit;

/**
 * Marker for a result a chord keeps per result class.
 */
public interface AnalyzeResult {
}
