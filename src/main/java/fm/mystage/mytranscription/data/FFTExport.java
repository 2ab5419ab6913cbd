/*
 * Bundles a list of FFT results with a note label; the list starts empty and the getter returns it
 * directly, so callers add results in place.
 */
package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

public class FFTExport {
    private String note;
    private List<FFTResult> fftResultList = new ArrayList<>();

    public List<FFTResult> getFftResultList() {
        return fftResultList;
    }

    public String getNote() {
        return note;
    }

    public void setFftResultList(List<FFTResult> fftResultList) {
        this.fftResultList = fftResultList;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
