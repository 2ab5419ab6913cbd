package fm.mystage.mytranscription.data;

/**
 * Common base of note and chord detections.
 */
public abstract class AbstractDetection {
}
