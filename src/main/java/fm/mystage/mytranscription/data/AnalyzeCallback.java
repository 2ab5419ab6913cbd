/*
 * Receives each found detection; the tests pass collecting lambdas.
 */
package fm.mystage.mytranscription.data;

@FunctionalInterface
public interface AnalyzeCallback {
    void showResult(Detection detection);
}
