package fm.mystage.noterecognition;

/* package */ final class ConversionCallbackMain implements MainActivity.ConversionCallback {
    private final Object self;

    private final void invoke(boolean converted) {
      ((MainActivity) this.self)._lambda$_fm_mystage_noterecognition_MainActivity_lambda$3(converted);
    }

    public ConversionCallbackMain(Object self) {
      this.self = self;
    }

    @Override
    public final void run(boolean p1) {
      invoke(p1);
    }
}
