package fm.mystage.noterecognition;

/* package */ final class ConversionCallbackBound implements MainActivity.ConversionCallback {
    private final Object self;

    private final void invoke(boolean converted) {
      ((MainActivity$4) this.self)._lambda$_fm_mystage_noterecognition_MainActivity$4_lambda$1(converted);
    }

    public ConversionCallbackBound(Object self) {
      this.self = self;
    }

    @Override
    public final void run(boolean p1) {
      invoke(p1);
    }
}
