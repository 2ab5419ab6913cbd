/*
 * Drives the app screen through a small state machine: the overlay shows calibration until a
 * room-noise sample has set the analyzer's thresholds, then offers recording. A stopped, converted
 * recording is analyzed on a worker thread that posts each detection back to the main thread for
 * the notes view. Afterwards the recording can be played with a moving time line or saved with its
 * analysis, and saved pairs can be reloaded and replayed. The state field decides which controls
 * showControls draws and whether the playback updater keeps running.
 */
package fm.mystage.noterecognition;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import fm.mystage.mytranscription.core.AudioAnalyzer;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.noterecognition.billing.Billings;
import fm.mystage.noterecognition.core.Analyzer;
import fm.mystage.noterecognition.core.AudioRecorder;
import fm.mystage.noterecognition.util.Logger;
import fm.mystage.noterecognition.views.NotesView;

import java.io.IOException;

/**
 * The main screen: calibrates to the room noise, records, analyzes and draws the notes, plays a
 * recording back, and saves and loads recordings with their analysis.
 */
public class MainActivity extends BaseActivity {

    /**
     * Screen states; showStart chooses CALIBRATING or IDLE, and the user's actions set the others.
     */
    public enum State {
        CALIBRATING,
        IDLE,
        RECORDING,
        ANALYZING,
        PLAYING
    }

    /**
     * Takes whether a stopped recording was converted, the same flag onRecordingConverted and
     * onNoiseConverted act on.
     */
    public interface ConversionCallback {
        void run(boolean converted);
    }

    private static final String LOG_TAG = "MainActivity";

    /**
     * Starts in calibration; showStart corrects it from calibrated.
     */
    private State state = State.CALIBRATING;
    Analyzer analyzer;
    AudioRecorder noiseRecorder;
    private AudioRecorder musicRecorder;
    private NotesView notesView;
    /**
     * Set by play; stopPlaying releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar detectionLevelSeekBar;
    private LinearLayout pageButtons;
    /**
     * Length of the current recording in seconds, set by analyze and used to size the page
     * buttons.
     */
    private float songDuration = 0f;

    // moves the time line over the notes while the recording plays
    private final Runnable songTimeUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while playing, so leaving PLAYING ends the loop at its next
            // run.
            if (state == State.PLAYING) {
                // Player position is in milliseconds; e.g. 1500 becomes 1.5 s.
                notesView.updateSongTime(mediaPlayer.getCurrentPosition() / 1000f);
                notesView.invalidate();
                // 40 ms between updates, about 25 per second.
                getHandler().postDelayed(this, 40);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analyzer = new Analyzer();
        analyzer.setSaveTargetPath(getFilesDir().getPath());
        // Separate recorders, each with its own Record type, keep the calibration sample apart
        // from the music recording.
        noiseRecorder = new AudioRecorder(AudioRecorder.Record.NOISE, getFilesDir());
        musicRecorder = new AudioRecorder(AudioRecorder.Record.MUSIC, getFilesDir());

        notesView = new NotesView(this);
        ((ViewGroup) findViewById(R.id.notesViewLayout)).addView(notesView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pageButtons = (LinearLayout) findViewById(R.id.pageButtons);

        detectionLevelSeekBar = (SeekBar) findViewById(R.id.detectionLevelSeekBar);
        detectionLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar progress starts at 0, levels at 1; e.g. progress 2 selects level 3.
                analyzer.setDetectionLevel(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Asks for permissions up front; record and calibrate check again before use.
        verifyPermissions(this);
        // Shows calibration or the idle screen, depending on calibrated.
        showStart();
    }

    @Override
    public void onDestroy() {
        // a recording still running is dropped
        if (noiseRecorder.isRecording()) {
            noiseRecorder.stopRecording(new ConversionCallbackStatic());
        }
        if (musicRecorder.isRecording()) {
            musicRecorder.stopRecording(new ConversionCallbackStatic());
        }
        if (mediaPlayer != null) {
            // The updater is removed before release, so it cannot read the released player.
            getHandler().removeCallbacks(songTimeUpdater);
            mediaPlayer.release();
        }
        analyzer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_chords) {
            // Flips the check mark first, then passes the new state to the analyzer.
            item.setChecked(!item.isChecked());
            analyzer.detectChords(item.isChecked());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public State getState() {
        return state;
    }

    public void createPageButtons() {
        clearPageButtons();
        int pages = notesView.getPageBySecond(songDuration);
        // No buttons for a single page; e.g. 3 pages give buttons 1 to 3, 1 page gives none.
        for (int page = 1; pages > 1 && page <= pages; page++) {
            // A final copy for the listener, since page keeps changing.
            final int target = page;
            Button button = new Button(this);
            button.setText(String.valueOf(page));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notesView.setPage(target);
                }
            });
            pageButtons.addView(button);
        }
    }

    public void clearPageButtons() {
        pageButtons.removeAllViews();
    }

    /**
     * The overlay of the idle screen: calibration first, then recording, and playing and saving
     * once there is a recording.
     */
    void showStart() {
        hideOverlay();
        // Until calibration succeeds, only the calibrate button is offered.
        if (!calibrated) {
            state = State.CALIBRATING;
            showOverlayMessage(R.string.calibrate_info);
            showOverlayButton(R.string.calibrate, new CalibrateClickListener(this));
            return;
        }
        state = State.IDLE;
        showOverlayMessage(R.string.record_info);
        // The seek bar is shown only on the idle screen; hideDetectionLevelSeekBar hides it again.
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                detectionLevelSeekBar.setVisibility(View.VISIBLE);
            }
        });
        showOverlayButton(R.string.record, v -> record());
        // Play and save are offered only once a recording file exists.
        if (musicRecorder.fileExists()) {
            showOverlayButton2(R.string.play, v -> play());
            showOverlayButton3(R.string.save, v -> save());
        }
    }

    private void record() {
        // Without permission it asks again and leaves the screen as it is.
        if (!hasPermissions(this)) {
            verifyPermissions(this);
            return;
        }
        // State is set before showControls, which draws by state.
        state = State.RECORDING;
        musicRecorder.startRecording(getApplicationContext());
        showControls();
    }

    /**
     * The overlay of the current state: Stop while recording, analyzing or playing, else the idle
     * screen.
     */
    @Override
    protected void showControls() {
        hideOverlay();
        if (state == State.RECORDING) {
            showOverlayMessage(R.string.recording);
            // Stop ends recording; the callback receives whether the audio was converted.
            showOverlayButton(R.string.stop, v -> musicRecorder.stopRecording(new ConversionCallbackMain(this)));
        } else if (state == State.ANALYZING) {
            showOverlayMessage(R.string.analyzing);
            // The worker loop also checks isAnalyzing after each detection.
            showOverlayButton(R.string.stop, v -> analyzer.stop());
        } else if (state == State.PLAYING) {
            showOverlayButton(R.string.stop, v -> stopPlaying());
        } else {
            showStart();
        }
    }

    void onRecordingConverted(boolean converted) {
        // A converted recording is counted and analyzed afresh; a failed one returns to the idle
        // screen.
        if (converted) {
            increaseTotalCount();
            analyze(null);
        } else {
            showStart();
        }
    }

    /**
     * Analyzes the current recording step by step off the main thread and hands each detection
     * to the notes view; with the name of a saved analysis, that analysis is replayed instead.
     */
    private void analyze(String savedAnalysis) {
        AudioData audioData = musicRecorder.getAudioData();
        // Audio goes in before a saved analysis is loaded for it.
        analyzer.setAudioData(audioData);
        if (savedAnalysis != null) {
            analyzer.loadAnalysis(savedAnalysis);
        }
        state = State.ANALYZING;
        // Samples over sample rate; e.g. 88200 samples at 44100 give 2 s.
        songDuration = audioData.getAudioData().length / audioData.getSampleRate();
        // The view is cleared before the new duration and detections arrive.
        notesView.reset();
        notesView.setSongDuration(songDuration);
        showControls();
        // Analysis runs off the main thread; only view updates are posted back.
        new Thread(() -> {
            Detection detection;
            do {
                detection = analyzer.findNextDetection();
                if (detection != null) {
                    // the view takes its detections on the main thread, where it draws them
                    final Detection found = detection;
                    // The copy is needed because detection is reassigned on each pass and so
                    // cannot be captured by the lambda.
                    getHandler().post(() -> {
                        notesView.addDetection(found);
                        notesView.invalidate();
                    });
                }
            } while (detection != null && analyzer.isAnalyzing());
            // Once done, the final picture is drawn and the idle screen returns, also after a
            // stop.
            getHandler().post(() -> {
                notesView.drawToBitmap();
                notesView.invalidate();
                showStart();
            });
        }).start();
    }

    private void play() {
        try {
            // A new player for every playback; stopPlaying releases it.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(musicRecorder.getWAVFilename());
            mediaPlayer.prepare();
            // Reaching the end behaves like pressing Stop.
            mediaPlayer.setOnCompletionListener(mp -> stopPlaying());
            mediaPlayer.start();
        } catch (IOException e) {
            // A failed start is only logged; state and overlay stay unchanged.
            Logger.e(LOG_TAG, e.getMessage(), e);
            return;
        }
        // PLAYING must be set before the updater is posted, or its first run would stop at once.
        state = State.PLAYING;
        showControls();
        getHandler().post(songTimeUpdater);
    }

    private void stopPlaying() {
        mediaPlayer.release();
        mediaPlayer = null;
        // Redraws the finished picture before returning to idle.
        notesView.drawToBitmap();
        notesView.invalidate();
        // showStart leaves PLAYING, which ends the updater loop.
        showStart();
    }

    /**
     * Saving is the paid product "save"; without it the purchase is offered.
     */
    private void save() {
        // Without the save product, the purchase flow opens instead.
        if (!Billings.hasSku(Billings.Sku.save)) {
            purchaseItem(Billings.Sku.save);
            return;
        }
        openOverlayTemplate(R.layout.save);
        final EditText name = (EditText) findViewById(R.id.saveName);
        findViewById(R.id.saveButton).setOnClickListener(v -> {
            // Trimmed, so a name of only spaces counts as empty.
            String fileName = name.getText().toString().trim();
            if (fileName.isEmpty()) {
                toast(getString(R.string.save_name_missing));
                return;
            }
            // The recording and its analysis share the name, which loading relies on.
            musicRecorder.saveWAVFile(fileName);
            analyzer.saveAnalysis(fileName);
            closeOverlayTemplate();
        });
    }

    /**
     * Lists the saved recordings; choosing one loads it and shows its notes from its analysis.
     */
    @Override
    protected void loadOverlay() {
        // a list already open is replaced, not shown twice
        closeOverlayTemplate();
        openOverlayTemplate(R.layout.load);
        LinearLayout list = (LinearLayout) findViewById(R.id.loadList);
        // Only the .json analysis files are listed; e.g. song.json shows as song.
        for (String file : getFilesDir().list((dir, fileName) -> fileName.endsWith(".json"))) {
            final String name = file.substring(0, file.length() - ".json".length());
            Button button = new Button(this);
            button.setText(name);
            button.setOnClickListener(v -> {
                closeOverlayTemplate();
                // The analysis is replayed only if the matching recording loaded.
                if (musicRecorder.loadWAVFile(name)) {
                    analyze(name);
                }
            });
            list.addView(button);
        }
    }

    @Override
    protected void hideDetectionLevelSeekBar() {
        detectionLevelSeekBar.setVisibility(View.GONE);
    }

    /**
     * Shows each product's price on its purchase entry; owned products are not offered.
     */
    @Override
    protected void refreshBillings() {
        Menu menu = navigationView.getMenu();
        refreshBilling(menu.findItem(R.id.nav_purchase_ad_free), Billings.Sku.adFree, R.string.purchase_ad_free);
        refreshBilling(menu.findItem(R.id.nav_purchase_long_records), Billings.Sku.longRecords, R.string.purchase_long_records);
        refreshBilling(menu.findItem(R.id.nav_purchase_premium), Billings.Sku.premium, R.string.purchase_premium);
        refreshBilling(menu.findItem(R.id.nav_purchase_save), Billings.Sku.save, R.string.purchase_save);
    }

    private void refreshBilling(MenuItem item, Billings.Sku sku, int title) {
        // Title followed by the product's price.
        item.setTitle(getString(title) + " " + Billings.getSkuPrice(sku));
        // Owned products are hidden from the menu.
        item.setVisible(!Billings.hasSku(sku));
    }

    /**
     * The calibration, started by the overlay's calibrate button: records a noise sample of at
     * least the frames the analyzer needs, then hands it to the analyzer to set the note
     * thresholds.
     */
    static class CalibrateClickListener implements View.OnClickListener {

        private static final String LOG_TAG = "Calibration";

        private final MainActivity activity;

        CalibrateClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Without permission, calibration asks and does nothing else.
            if (!BaseActivity.hasPermissions(activity)) {
                BaseActivity.verifyPermissions(activity);
                return;
            }
            activity.hideOverlay();
            activity.showOverlayMessage(R.string.calibrating);
            activity.noiseRecorder.startRecording(activity.getApplicationContext());
            // Polls every 100 ms until enough noise frames are in, then stops the recorder.
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.noiseRecorder.getFramesRecorded() < AudioAnalyzer.FRAMES_REQUIRED_FOR_NOISE_DETECTION) {
                        // Reposts itself while short of the frames needed.
                        activity.getHandler().postDelayed(this, 100);
                    } else {
                        activity.noiseRecorder.stopRecording(new ConversionCallbackBound(CalibrateClickListener.this));
                    }
                }
            }, 100);
        }

        void onNoiseConverted(boolean converted) {
            // On success the noise sets the thresholds and calibration counts as done.
            if (converted) {
                activity.analyzer.setAudioData(activity.noiseRecorder.getAudioData());
                activity.analyzer.detectNoise();
                activity.calibrated = true;
            }
            // Either way the start screen is shown again; after a failure it still offers
            // calibration.
            activity.showStart();
        }

        /**
         * Static, so it needs no listener instance; it only logs the outcome.
         */
        static void onRecordingDropped(boolean converted) {
            Logger.d(LOG_TAG, "Dropped a recording, converted: " + converted);
        }
    }
}
