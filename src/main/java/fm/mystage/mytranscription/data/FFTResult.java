/*
 * Keeps the magnitude current: setting either part recomputes it once the other part is present.
 */
package fm.mystage.mytranscription.data;

/**
 * Holds the data from the FFT algorithm.
 */

public class FFTResult {
    private Double imaginary;
    private Double magnitude;
    private Double real;

    /**
     * Stores the squared magnitude without a square root: real 3 and imaginary 4 give 25, not 5.
     */
    public void calcMagnitude() {
        magnitude = imaginary * imaginary + real * real;
    }

    public Double getImaginary() {
        return imaginary;
    }

    public Double getMagnitude() {
        return magnitude;
    }

    public Double getReal() {
        return real;
    }

    public void setImaginary(Double imaginary) {
        this.imaginary = imaginary;
        if (real != null) calcMagnitude();
    }

    /**
     * A value set here is overwritten by the next setReal or setImaginary once both parts are
     * present.
     */
    public void setMagnitude(Double magnitude) {
        this.magnitude = magnitude;
    }

    public void setReal(Double real) {
        this.real = real;
        if (imaginary != null) calcMagnitude();
    }

}
