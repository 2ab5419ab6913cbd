/*
 * Static helpers that reshape audio sample arrays before a transform. They can centre samples on
 * their mean, decimate them, cut a run of frames with an optional cosine weighting, fill a buffer
 * of TARGET_BINS length by repeating or zero-padding a slice, and smooth, fade or flatten sample
 * shapes. The methods share no state, but several read TARGET_BINS from Settings on each call, so
 * that setting must be available first. Overloads without boolean flags delegate to the full
 * versions with defaults, and getWindowedValue supplies the weighting for every windowed path.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.config.Settings;

import java.util.ArrayList;
import java.util.List;

public class SampleModifier {

    /**
     * Subtracts the mean in place and returns the same array, so callers' data is altered; for
     * example {1,2,3} has mean 2 and becomes {-1,0,1}.
     */
    public static double[] adjustZeroPoint(double[] sample) {
        double averageValue = getAverageValue(sample);
        double adjustmentValue = averageValue * -1;
        for (int i =0; i < sample.length; i++) {
            sample[i] = sample[i] + adjustmentValue;
        }
        return sample;
    }

    public static double[] convertToLowerResolution(double[] sample, int lowerResolution) {
        // Sample rate should be a multiple of the lower resolution

        double[] dataToTransform = new double[lowerResolution];

        for (int i =0; i < dataToTransform.length; i++) {
            // Integer division gives the step, so 8 samples reduced to 4 take indices 0,2,4,6; if
            // lowerResolution exceeds the sample length the step is 0 and every entry copies
            // sample[0].
            dataToTransform[i] = sample[i * (sample.length / dataToTransform.length)];
        }

        return dataToTransform;
    }

    public static double[] downsample(double[] sample) {
        double[] dataToTransform = new double[sample.length / 2];
        for (int i = 0; i < dataToTransform.length; i++) {
            // Averages each adjacent pair, halving the rate; with an odd length the last sample is
            // dropped, e.g. {2,4,6} becomes {3}.
            dataToTransform[i] = (sample[i * 2 + 1]  + sample[i * 2]) / 2;
        }
        return dataToTransform;
    }

    public static double[] extractFramesToTransform(int startPosition, float windowSize, float[] frames, int samplesNum) {
        return extractFramesToTransform(startPosition, windowSize, frames, samplesNum, false, true);
    }

    public static double[] extractFramesToTransform(int startPosition, float windowSize, float[] frames, int samplesNum, boolean amputateIfNegative, boolean modifyValues) {
        int i = 0;
        int j = 0;
        double[] dataToTransform = new double[samplesNum];
        for (float f : frames) {
            if (amputateIfNegative && f < 0) {
                f = f * -1;
            }
            // The comparison is strict, so copying starts at the frame after startPosition; if
            // frames run out first, the remaining entries stay 0.
            if (i > startPosition) {
                if (samplesNum == j) {
                    break;
                }
                // The window index is the output position j, not the frame index.
                dataToTransform[j] = modifyValues ? getWindowedValue(f, j, windowSize) : f;
                j++;
            }
            i++;
        }
        return dataToTransform;
    }

    public static double[] extractMultifiedFramesToTransform(int startPosition, float windowSize, float[] frames,
                                                             int startSamples) {
        return extractMultifiedFramesToTransform(startPosition, windowSize, frames, startSamples, false);
    }

    public static  double[] extractMultifiedFramesToTransform(int startPosition, float windowSize, float[] frames,
                                                              int startSamples, boolean amputateIfNegative) {
        double[] dataToTransform = new double[Settings.getInt("TARGET_BINS")];
        float[] initialConcat = new float[startSamples];
        for(int i = 0; i < initialConcat.length; i++){
            // Needs startPosition + startSamples within frames.
            initialConcat[i] = frames[startPosition+i];
        }
        int i;
        // When the slice already fills TARGET_BINS, the first TARGET_BINS entries of frames are
        // copied unwindowed and returned.
        if((Settings.getInt("TARGET_BINS") - startSamples) <= 0){
            for(i = 0; i < Settings.getInt("TARGET_BINS"); i++){
                dataToTransform[i] = frames[i];
            }
            return dataToTransform;
        }
        // Searches for loop borders away from the slice edges; with startSamples 4000 the first
        // border is the largest value in [1000,1500) and the second the largest in [2500,3000).
        // startSamples must be large enough for these 500-entry ranges to fit.
        int overScanSamples = startSamples/4;
        int endSamples = startSamples - overScanSamples;
        int firstBorder = 0;
        for(i = overScanSamples; i < overScanSamples+500; i++){
            if(firstBorder == 0 || initialConcat[firstBorder] < initialConcat[i]){
                firstBorder = i;
            }
        }
        int secondBorder = 0;
        for(i = endSamples-500; i < endSamples; i++){
            if(secondBorder == 0 || initialConcat[secondBorder] < initialConcat[i]){
                secondBorder = i;
            }
        }
        float[] initialConcatPart = new float[secondBorder-firstBorder];
        int j = 0;
        for(i = firstBorder; i < secondBorder; i++){
            // The first 100 entries of the loop section are capped at the value at secondBorder,
            // which softens the jump where the repeated section wraps around.
            initialConcatPart[j] = j < 100 ? (initialConcat[i] > initialConcat[secondBorder] ? initialConcat[secondBorder] : initialConcat[i]) : initialConcat[i];
            j++;
        }
        int pos = 0;
        for(i = 0; i < Settings.getInt("TARGET_BINS"); i++){
            // Output below firstBorder is the slice itself; past it the section between the
            // borders repeats.
            if(i < firstBorder){
                dataToTransform[i] = initialConcat[i];
                continue;
            }
            // pos advances before use, so the first repeated entry is section index 1, and it
            // wraps to 0 after reaching the last index.
            if(pos < secondBorder-firstBorder-1){
                pos++;
            }else{
                pos = 0;
            }
            if(i < Settings.getInt("TARGET_BINS")){
                dataToTransform[i] = initialConcatPart[pos];
            }
        }
        return dataToTransform;
    }

    public static double[] extractMultifiedFramesToTransformSimple(int startPosition, float windowSize,
                                                                   float[] frames, int startSamples) {
        return extractMultifiedFramesToTransformSimple(startPosition, windowSize, frames, startSamples, false);
    }

    public static  double[] extractMultifiedFramesToTransformSimple(int startPosition, float windowSize,
                                                                    float[] frames, int startSamples,
                                                                    boolean amputateIfNegative) {
        double[]  dataToTransform = new double[Settings.getInt("TARGET_BINS")];
        int samplesNum = frames.length;
        // Integer division, so with TARGET_BINS 4096 and startSamples 1000 the slice repeats 4
        // times, filling 4000 entries and leaving the last 96 at 0.
        int timesToAdd = (Settings.getInt("TARGET_BINS") / startSamples);
        int fPosition = 0;
        float f;
        for (int i = 0; i < timesToAdd; i++) {
            for (int j = startPosition; j < startPosition + startSamples; j++) {
                // Reads past the end of frames yield 0.
                f = samplesNum <= j ? 0 : frames[j];
                if (amputateIfNegative && f < 0) {
                    f = f * -1;
                }
                // The window runs over the whole output position, not per repetition.
                dataToTransform[fPosition] = getWindowedValue(f, fPosition, windowSize);
                fPosition++;
            }
        }
        return dataToTransform;
    }

    public static double[] extractUnwindowedFramesToTransform(int startPosition, float windowSize, float[] frames, int samplesNum) {
        return extractFramesToTransform(startPosition, windowSize, frames, samplesNum, false,false);
    }

    public static double[] extractZeroPaddedFramesToTransform(int pos, float windowSize, float[] frames,
                                                              int startSamples) {
        return extractZeroPaddedFramesToTransform(pos, windowSize, frames, startSamples, false);
    }

    public static double[] extractZeroPaddedFramesToTransform(int pos, float windowSize, float[] frames,
                                                              int startSamples, boolean amputateIfNegative) {
        // newPos always equals i, so each output slot is written at its own index.
        int newPos = -1;
        double[] dataToTransform = new double[Settings.getInt("TARGET_BINS")];
        int freeSpaceLength = Settings.getInt("TARGET_BINS") - startSamples;
        if (freeSpaceLength == 0) {
            return extractFramesToTransform(pos, windowSize, frames, startSamples, amputateIfNegative, true);
        }
        float f;
        for (int i = 0; i < Settings.getInt("TARGET_BINS"); i++) {
            newPos++;

            // Splits the free space into zero margins; with TARGET_BINS 8 and startSamples 4 the
            // half is 2, i=0,1 and i=7 are zero, and i=2..6 read frames[pos..pos+4].
            if (i < (freeSpaceLength / 2) || (i > Settings.getInt("TARGET_BINS") - (freeSpaceLength / 2) )) {
                dataToTransform[i] = 0;
                continue;
            }

            f = frames[pos + i - freeSpaceLength / 2];
            if (amputateIfNegative && f < 0) {
                f = f * -1;
            }
            dataToTransform[newPos] = getWindowedValue(f, newPos, windowSize);
        }

        return dataToTransform;
    }

    /**
     * An empty array returns NaN from 0.0/0.
     */
    public static double getAverageValue(double[] sample) {
        double averageValue = 0;
        for (int i = 0; i < sample.length; i++) {
            averageValue = averageValue + sample[i];
        }
        return averageValue / sample.length;
    }

    public static double[] getWindowedSample(double[] sample, float windowSize) {
        double[] windowedSample = new double[sample.length];
        for (int i = 0; i < sample.length; i++) {
            windowedSample[i] = getWindowedValue(sample[i], i, windowSize);
        }
        return windowedSample;
    }

    /**
     * Weight is 1.07672 - 0.92328*cos(pi*i/windowSize), giving 0.15344 at i=0 and 2.0 at
     * i=windowSize, with a period of 2*windowSize samples.
     */
    private static double getWindowedValue(double sample, int i, float windowSize) {
        return (1.07672 - Math.cos(i * 2 * Math.PI / (2 * windowSize)) * 0.92328) * sample;
    }

    public static double[] multifyFirstWave(double[] sample) {
        double[] mostSignificantPeak = new double[2]; // {position, value}

        double[] newData = new double[sample.length];

        // Records each rising sample that beats the current maximum, which starts at 0, so only
        // positive values count. The scan stops at the first such maximum past index 200, or once
        // more than 200 samples have passed without a new one.
        for(int i = 1; i < sample.length; i++){
            if(mostSignificantPeak[1] < sample[i] && sample[i] > sample[i-1]){
                mostSignificantPeak[0] = i;
                mostSignificantPeak[1] = sample[i];
                if(i > 200){
                    break;
                }
            }else if(i > 200 && (i - mostSignificantPeak[0]) > 200){
                // cycle is over, lets analyze current data
                break;
            }
        }

        int currentPos = 0;
        // Tiles sample[0..peak] across the output, e.g. a peak at 150 repeats indices 0..150 with
        // period 151; if no peak was recorded every entry is sample[0].
        for(int i = 0; i < newData.length; i++){
            newData[i] = sample[currentPos];
            if(currentPos == mostSignificantPeak[0]){
                currentPos = 0;
            }else{
                currentPos++;
            }
        }

        return newData;
    }

    public static double[] smoothPeaks(double[] sample) {
        double[] newData = new double[sample.length];

        List<Integer> peaks = new ArrayList<Integer>();

        // Breakpoints are index 0, strict local maxima and minima, and the last index; plateaus
        // with equal neighbours are not breakpoints. The sample must be non-empty.
        for(int i = 0; i < sample.length; i++){
            if(i > 0 && i + 1 < sample.length){
                if(sample[i - 1] < sample[i] && sample[i] > sample[i + 1]){ // looks like peak
                    peaks.add(i);
                }else if(sample[i - 1] > sample[i] && sample[i] < sample[i + 1]){ // looks like cap
                    peaks.add(i);
                }
            }else if(i == 0){
                peaks.add(i);
            }
        }

        if(peaks.get(peaks.size() - 1) < sample.length - 1){
            peaks.add(sample.length - 1);
        }

        int offset = 0;
        // Replaces each stretch between consecutive breakpoints with a straight line; for
        // {0,4,2,2,6} the stretch from index 1 to 4 becomes 4, 4.667, 5.333, 6.
        for(int i = 0; i < peaks.size(); i++){
            int borderLength = peaks.get(i) - offset;
            if(sample[offset] > sample[peaks.get(i)]){
                double diff = sample[offset] - sample[peaks.get(i)];
                for(int j = 0; j <= borderLength; j++){
                    newData[offset + j] = sample[offset] - (diff / borderLength) * j;
                }
            }else{
                double diff = sample[peaks.get(i)] - sample[offset];
                for(int j = 0; j <= borderLength; j++){
                    newData[offset + j] = sample[offset] + (diff / borderLength) * j;
                }
            }
            offset = peaks.get(i);
        }

        return newData;
    }

    public static double[] transformToDescendingAmplitudeSample(double[] sample) {
        // adjustZeroPoint centres the caller's array in place before the fade is applied to a new
        // array.
        sample = adjustZeroPoint(sample);

        double[] newData = new double[sample.length];
        for(int i = 0; i < newData.length; i++){
            // Linear fade factor (n-i)/n; for n=4 the factors are 1, 0.75, 0.5, 0.25.
            newData[i] = sample[i] * ((new Double(sample.length) - i) / (new Double(sample.length)));
        }

        return newData;
    }

    public static double[] zeroPad(double[] sample) {
        double zeroLimit = 0;
        for(int i = 0; i < sample.length; i++){
            zeroLimit += sample[i];
        }
        // The mean is the flattening level, and the input array is overwritten and returned.
        zeroLimit = zeroLimit / sample.length;
        boolean countInc = false;
        // countDec starts true, so leading samples are set to the mean until it turns false.
        boolean countDec = true;
        for(int i = 0; i < sample.length; i++){

            // In the middle band (5% to 95%) while countDec is set, the signal is watched for a
            // rise above the mean. The first sample at or below the mean after that rise clears
            // countDec, and that sample and later ones are kept.
            if(!(i > sample.length * 0.05) || !countDec || !(i < sample.length * 0.95)){
                // Past 95%, the first sample at or below the mean sets countDec again, so the tail
                // from there is flattened. If countDec never clears, the whole array becomes the
                // mean.
                if(i > sample.length * 0.95 && !countDec){
                    if(sample[i] > zeroLimit){
                        if(!countInc){
                            countInc = true;
                        }
                    }
                    if(countInc && sample[i] <= zeroLimit){
                        countDec = true;
                    }
                }
            }else{
                if(sample[i] > zeroLimit){
                    if(!countInc){
                        countInc = true;
                    }
                }
                if(countInc && sample[i] <= zeroLimit){
                    countDec = false;
                }
            }

            if(countDec){
                sample[i] = zeroLimit;
            }
        }
        return sample;
    }


}
