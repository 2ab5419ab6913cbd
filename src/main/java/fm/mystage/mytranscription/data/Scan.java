/*
 * Bundles an attack value, a list of integer peaks and a sample array to scan. Peaks and toScan
 * start null and are stored by reference.
 */
package fm.mystage.mytranscription.data;

import java.util.List;

public class Scan {
    private int attack;
    private List<Integer> peaks;
    private double[] toScan;

    public int getAttack() {
        return attack;
    }

    public List<Integer> getPeaks() {
        return peaks;
    }

    public double[] getToScan() {
        return toScan;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public void setPeaks(List<Integer> peaks) {
        this.peaks = peaks;
    }

    public void setToScan(double[] toScan) {
        this.toScan = toScan;
    }
}
