/*
 * Forwards each conversion result passed to run to the held MainActivity's onRecordingConverted,
 * so the activity receives callbacks through the ConversionCallback interface.
 */
package fm.mystage.noterecognition;

/* package */ final class ConversionCallbackMain implements MainActivity.ConversionCallback {
    private final MainActivity self;

    private final void invoke(boolean converted) {
      this.self.onRecordingConverted(converted);
    }

    public ConversionCallbackMain(MainActivity self) {
      this.self = self;
    }

    @Override
    public final void run(boolean converted) {
      invoke(converted);
    }
}
