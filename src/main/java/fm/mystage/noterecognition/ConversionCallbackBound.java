/*
 * Adapts MainActivity.ConversionCallback to a calibrate listener: each run call forwards the
 * converted flag to that listener's onNoiseConverted.
 */
package fm.mystage.noterecognition;

/* package */ final class ConversionCallbackBound implements MainActivity.ConversionCallback {
    private final MainActivity.CalibrateClickListener self;

    private final void invoke(boolean converted) {
      this.self.onNoiseConverted(converted);
    }

    public ConversionCallbackBound(MainActivity.CalibrateClickListener self) {
      this.self = self;
    }

    @Override
    public final void run(boolean converted) {
      invoke(converted);
    }
}
