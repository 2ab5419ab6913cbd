/*
 * Keeps no state: run passes the converted flag straight to the static
 * CalibrateClickListener.onRecordingDropped method.
 */
package fm.mystage.noterecognition;

/* package */ final class ConversionCallbackStatic implements MainActivity.ConversionCallback {
    private final void invoke(boolean converted) {
      MainActivity.CalibrateClickListener.onRecordingDropped(converted);
    }

    public ConversionCallbackStatic() {
    }

    @Override
    public final void run(boolean converted) {
      invoke(converted);
    }
}
