/*
 * Mutable holder of a detection list, whose getter and setter let the JSON mapper read and replace
 * it.
 */
package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

/**
 * All detections of one audio input, in the order they were found; saved to and loaded from JSON.
 */
public class FullAnalysis {
    /**
     * Starts as an empty list, not null, so a new analysis can be read or added to at once.
     */
    private List<Detection> detections = new ArrayList<>();

    public List<Detection> getDetections() {
        return detections;
    }

    public void setDetections(List<Detection> detections) {
        this.detections = detections;
    }
}
