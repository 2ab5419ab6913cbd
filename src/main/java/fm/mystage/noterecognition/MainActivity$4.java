package fm.mystage.noterecognition;

import android.view.View;

import fm.mystage.mytranscription.core.AudioAnalyzer;
import fm.mystage.noterecognition.util.Logger;

/**
 * The calibration, started by the overlay's calibrate button: records a noise sample of at least
 * the frames the analyzer needs, then hands it to the analyzer to set the note thresholds.
 */
class MainActivity$4 implements View.OnClickListener {

    private static final String LOG_TAG = "Calibration";

    private final MainActivity activity;

    MainActivity$4(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!BaseActivity.hasPermissions(activity)) {
            BaseActivity.verifyStoragePermissions(activity);
            return;
        }
        activity.hideOverlay();
        activity.showOverlayMessage(R.string.calibrating);
        activity.noiseRecorder.startRecording(activity.getApplicationContext());
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.noiseRecorder.getFramesRecorded() < AudioAnalyzer.FRAMES_REQUIRED_FOR_NOISE_DETECTION) {
                    activity.getHandler().postDelayed(this, 100);
                } else {
                    activity.noiseRecorder.stopRecording(new ConversionCallbackBound(MainActivity$4.this));
                }
            }
        }, 100);
    }

    void _lambda$_fm_mystage_noterecognition_MainActivity$4_lambda$1(boolean converted) {
        if (converted) {
            activity.analyzer.setAudioData(activity.noiseRecorder.getAudioData());
            activity.analyzer.detectNoise();
            activity.calibrated = true;
        }
        activity.showStart();
    }

    static void _lambda$_fm_mystage_noterecognition_MainActivity$4_lambda$2(boolean converted) {
        Logger.d(LOG_TAG, "Dropped a recording, converted: " + converted);
    }
}
