/*
 * Carries one analysis outcome: the frequency matches found, whether they form a chord, and which
 * analysis method produced them. That method's weight is read through getPriorityFactor.
 */
package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.fft.FrequencyMatch;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeResult {
    /**
     * Defaults to false, so a result counts as a single note unless setChord(true) is called.
     */
    private boolean chord = false;
    /**
     * Starts as an empty list, and the getter returns the same list, so callers can add matches in
     * place.
     */
    private List<FrequencyMatch> frequencyMatches = new ArrayList<>();
    private Origin origin;

    public AnalyzeResult(Origin origin) {
        this.origin = origin;
    }

    public List<FrequencyMatch> getFrequencyMatches() {
        return frequencyMatches;
    }

    public Origin getOrigin() {
        return origin;
    }

    /**
     * Delegates to the origin: a CEPSTRUM result gives 3.0. A null origin makes this throw
     * NullPointerException.
     */
    public double getPriorityFactor() {
        return origin.getPriorityFactor();
    }

    public boolean isChord() {
        return chord;
    }

    public void setChord(boolean chord) {
        this.chord = chord;
    }

    public void setFrequencyMatches(List<FrequencyMatch> frequencyMatches) {
        this.frequencyMatches = frequencyMatches;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    /**
     * AUTOCORRELATION and PEAK share 2.0, so the factor alone cannot tell them apart.
     */
    public enum Origin {
        FFT(1.0),
        AUTOCORRELATION(2.0),
        CEPSTRUM(3.0),
        PEAK(2.0);

        /**
         * Public and not final, so a write here changes the factor for every result with this
         * origin.
         */
        public double priorityFactor;

        Origin(double priorityFactor) {
            this.priorityFactor = priorityFactor;
        }

        public double getPriorityFactor() {
            return priorityFactor;
        }
    }
}
