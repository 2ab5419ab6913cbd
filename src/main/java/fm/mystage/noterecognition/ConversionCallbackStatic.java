package fm.mystage.noterecognition;

/* package */ final class ConversionCallbackStatic implements MainActivity.ConversionCallback {
    private final void invoke(boolean converted) {
      MainActivity$4._lambda$_fm_mystage_noterecognition_MainActivity$4_lambda$2(converted);
    }

    public ConversionCallbackStatic() {
    }

    @Override
    public final void run(boolean p1) {
      invoke(p1);
    }
}
