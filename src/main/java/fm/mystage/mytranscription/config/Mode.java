/*
 * Enumerates the values the MODE setting can hold.
 */
package fm.mystage.mytranscription.config;

/**
 * Value of the MODE setting. Every mode but RELEASE is a development mode.
 */
public enum Mode {
    RELEASE,
    WRITE_FFT_DATA,
    INSTRUMENT_DETECTION
}
