/*
 * Keys choosing which settings file a lookup such as Settings.getInt reads.
 */
package fm.mystage.mytranscription.config;

/**
 * Analyzer instances, each reading its own settings file before falling back to DEFAULT.
 */
public enum Instances {
    DEFAULT,
    NOTE_DETECTION,
    CHORD_DETECTION
}
