/*
 * Drives MainActivity through calibration, recording, analysis, playback, saving and loading under
 * Robolectric. The test plays the device: hear installs a source that hands out the samples, and
 * notifyPeriod posts AudioRecord's periodic event so the recorder reads more. record, awaitIdle
 * and drawn then let each test check the notes the NotesView would draw. The position field is
 * shared between the recorder's thread, which advances it, and the test thread, which polls it.
 */
package fm.mystage.noterecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import fm.mystage.mytranscription.TestWav;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.noterecognition.billing.Billings;
import fm.mystage.noterecognition.views.NotesView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The microphone is the host's: the test plays its part, handing AudioRecord the samples and the
 * periodic notifications a device sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRecordingTest {

    /**
     * This is the AudioRecord captured when the source is asked for; notifyPeriod needs it to
     * address the event.
     */
    private AudioRecord record;
    /**
     * Next sample to hand out; it is reset by hear and advanced on the recorder's thread.
     */
    private int position;

    @After
    public void tearDown() {
        // The source, purchases and detection level are static, so they are reset to keep one
        // test's state out of the next. The seek-bar test sets Level3, for example.
        ShadowAudioRecord.clearSource();
        MainActivityTest.forgetPurchases();
        Settings.setDetectionLevel(DetectionLevel.Level1);
    }

    private static void idle() {
        // The main looper is paused under Robolectric; idle runs every task posted to it so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    // the microphone hears these samples from the next recording on
    private void hear(short[] samples) {
        position = 0;
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    // Hands out at most what is left and returns 0 once the samples run out.
                    int read = Math.min(size, samples.length - position);
                    System.arraycopy(samples, position, buffer, offset, read);
                    position += read;
                    return read;
                }
            };
        });
    }

    // the recorder's periodic notification, as the device sends it
    private void notifyPeriod() {
        // The event goes through AudioRecord's static native entry point with the recorder wrapped
        // in a WeakReference, as that entry takes it. Idling afterwards runs the listener work it
        // posts.
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(record)), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        idle();
    }

    // waits for the recorder's thread to read the first buffer, then hands over the rest
    private void recordAll(int length) throws InterruptedException {
        // This polls for up to 1000 × 10 ms until the first read moves position off 0. Each
        // notification then lets the recorder read again, until all length samples are read.
        for (int wait = 0; position == 0 && wait < 1000; wait++) {
            Thread.sleep(10);
        }
        while (position < length) {
            notifyPeriod();
        }
    }

    /**
     * Starts a fresh activity, grants both permissions and runs the calibration that the first
     * overlay-button click starts.
     */
    private MainActivity calibrated() throws InterruptedException {
        MainActivity activity = MainActivityTest.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        // the least the analyzer takes: the microphone hands over two buffers of 22050
        short[] noise = Arrays.copyOf(TestWav.samples(0), 44100);
        hear(noise);
        click(activity, R.id.overlayButton);
        recordAll(noise.length);
        // Advances the main looper's clock 100 ms so delayed tasks run before one last
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        notifyPeriod();
        return activity;
    }

    private static void awaitIdle(MainActivity activity) throws InterruptedException {
        // This waits up to 3000 × 20 ms, idling each time so that results posted by the analysis
        // reach the activity.
        for (int wait = 0; activity.getState() != MainActivity.State.IDLE && wait < 3000; wait++) {
            Thread.sleep(20);
            idle();
        }
    }

    // records the samples and stops, which starts their analysis
    private void record(MainActivity activity, short[] samples) throws InterruptedException {
        hear(samples);
        // The first click starts recording and the second stops it; the notification after that
        // delivers the final period.
        click(activity, R.id.overlayButton);
        recordAll(samples.length);
        click(activity, R.id.overlayButton);
        notifyPeriod();
    }

    private void recordAndAnalyze(MainActivity activity, short[] samples) throws InterruptedException {
        record(activity, samples);
        awaitIdle(activity);
    }

    private static NotesView notesView(MainActivity activity) {
        // The NotesView is the first child of notesViewLayout, as MainActivityTest checks at
        // startup.
        return (NotesView) ((ViewGroup) activity.findViewById(R.id.notesViewLayout)).getChildAt(0);
    }

    // draws the notes view as the screen does, and returns the detections it holds
    private static List<Detection> drawn(MainActivity activity) {
        // Drawing into an 800 × 1000 bitmap runs the view's draw path; the static detections list
        // is read after it.
        notesView(activity).draw(new Canvas(Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)));
        return ReflectionHelpers.getStaticField(NotesView.class, "detections");
    }

    // the laid-out window shows the staff, and no control covers it
    private static void assertStaffShows(MainActivity activity) {
        idle();
        Rect staff = new Rect(), controls = new Rect();
        // getGlobalVisibleRect returns true only if part of the view is on screen. The staff and
        // the control wrapper must both show and must not overlap.
        assertTrue(notesView(activity).getGlobalVisibleRect(staff));
        assertTrue(activity.findViewById(R.id.overlayLayoutWrapper).getGlobalVisibleRect(controls));
        assertFalse(Rect.intersects(staff, controls));
    }

    private static List<String> notes(List<Detection> detections) {
        List<String> names = new ArrayList<>();
        for (Detection detection : detections) {
            for (NoteDetection note : detection.getNoteDetections()) {
                // Only the best detection of each note counts, and repeats in a row collapse, as
                // reported does in MainTest.
                if (note.isBestDetection() && (names.isEmpty() || !names.get(names.size() - 1).equals(note.getNote().getFullName()))) {
                    names.add(note.getNote().getFullName());
                }
            }
        }
        return names;
    }

    @Test
    public void calibrationSetsTheNoiseThresholdsAndOffersAbout() throws InterruptedException {
        MainActivity activity = calibrated();
        assertTrue(activity.calibrated);
        for (Note note : Notes.LIST) {
            // Every note with a non-zero level must get a positive minimum magnitude from the
            // calibration noise.
            assertTrue(note.getLevel() == 0 || note.getMinMagnitude() > 0);
        }
        assertEquals(activity.getString(R.string.record), ((Button) activity.findViewById(R.id.overlayButton)).getText().toString());

        // About turns the overlay button into Close; clicking it must restore Record and keep the
        // button visible.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_about));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayMessage).getVisibility());
        assertEquals(activity.getString(R.string.close), ((Button) activity.findViewById(R.id.overlayButton)).getText().toString());
        click(activity, R.id.overlayButton);
        assertEquals(activity.getString(R.string.record), ((Button) activity.findViewById(R.id.overlayButton)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayButton).getVisibility());
    }

    @Test
    public void aRecordingIsTranscribedAndALongOneGetsPages() throws InterruptedException {
        // Long recordings are bought first, so an 11 s recording can be analysed.
        Billings.setSkuPurchased(Billings.Sku.longRecords);
        MainActivity activity = calibrated();
        short[] melody = TestWav.samples(0.75, "A1", "C2", "E2");
        // The melody fills the first 2.25 s and the rest is silence; the test expects 11 s to
        // spread over two page buttons.
        short[] song = new short[11 * 44100];
        System.arraycopy(melody, 0, song, 0, melody.length);
        recordAndAnalyze(activity, song);

        assertEquals(List.of("A1", "C2", "E2"), notes(drawn(activity)));
        assertStaffShows(activity);
        assertEquals(1, activity.getTotalCount());
        LinearLayout pages = (LinearLayout) activity.findViewById(R.id.pageButtons);
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(1).performClick();
        assertEquals(2, notesView(activity).getPage());
    }

    @Test
    public void stoppingAnAnalysisEndsIt() throws InterruptedException {
        MainActivity activity = calibrated();
        record(activity, TestWav.samples(0.75, "A1", "C2", "E2"));
        // This polls up to 3000 × 5 ms for the first detection to be held, then stops the analysis
        // at once. After that only A1 may be drawn.
        List<Detection> found = ReflectionHelpers.getStaticField(NotesView.class, "detectionsOnHold");
        for (int wait = 0; found.isEmpty() && wait < 3000; wait++) {
            Thread.sleep(5);
            idle();
        }
        click(activity, R.id.overlayButton);
        awaitIdle(activity);
        assertEquals(List.of("A1"), notes(drawn(activity)));
    }

    @Test
    public void detectionLevelAndChordSwitchReachTheAnalysis() throws InterruptedException {
        MainActivity activity = calibrated();
        ((SeekBar) activity.findViewById(R.id.detectionLevelSeekBar)).setProgress(2);
        assertEquals(DetectionLevel.Level3, activity.analyzer.getDetectionLevel());
        shadowOf(activity).clickMenuItem(R.id.action_chords);
        recordAndAnalyze(activity, TestWav.samples(1.5, "A1,E2,A2,C3,E3"));
        boolean chordFound = false;
        for (Detection detection : drawn(activity)) {
            // The test passes if any drawn detection's first chord is Am.
            chordFound |= !detection.getChordDetections().isEmpty() && detection.getChordDetections().get(0).getChord().getName().equals("Am");
        }
        assertTrue(chordFound);
    }

    @Test
    public void playbackMovesTheTimeLine() throws InterruptedException {
        MainActivity activity = calibrated();
        recordAndAnalyze(activity, TestWav.samples(0.75, "G2"));
        // Registers record.wav as a 2000 ms medium with no preparation delay, so the shadow player
        // can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(activity.getFilesDir(), "record.wav").getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        click(activity, R.id.overlayButton2);
        assertEquals(MainActivity.State.PLAYING, activity.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of looper time the time line must be near 0.5 s, within 0.05.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(notesView(activity), "songTime"), 0.05f);
        assertStaffShows(activity);
        click(activity, R.id.overlayButton);
        assertEquals(MainActivity.State.IDLE, activity.getState());

        // leaving while it plays; a released player refuses as a device's does
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        click(activity, R.id.overlayButton2);
        activity.onDestroy();
        // Time runs on after onDestroy so any pending playback work meets the released player.
        // With EMULATE set, a call on the released player throws and fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSavedRecordingLoadsWithItsNotes() throws InterruptedException {
        MainActivity activity = calibrated();
        recordAndAnalyze(activity, TestWav.samples(0.75, "E2", "G2"));
        List<String> analyzed = notes(drawn(activity));

        click(activity, R.id.overlayButton3);
        // Saving without the purchase only shows the unavailable toast.
        assertEquals("Sorry, this IAB isn't available.", ShadowToast.getTextOfLatestToast());
        Billings.setSkuPurchased(Billings.Sku.save);
        click(activity, R.id.overlayButton3);
        click(activity, R.id.saveButton);
        assertEquals(activity.getString(R.string.save_name_missing), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.saveName)).setText("song");
        click(activity, R.id.saveButton);
        File wav = new File(activity.getFilesDir(), "song.wav");
        long saved = wav.length();
        // The file must be bigger than the 44-byte WAV header, and the notes file must exist
        // beside it.
        assertTrue(saved > 44 && new File(activity.getFilesDir(), "song.json").exists());

        MenuItem load = activity.navigationView.getMenu().findItem(R.id.nav_load);
        activity.onNavigationItemSelected(load);
        idle();
        // Back closes the load overlay without finishing the activity.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.overlayTemplate).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onNavigationItemSelected(load);
        activity.onNavigationItemSelected(load);
        idle();
        // Selecting Load twice must still leave a single overlay in the template target.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.overlayTemplateTarget)).getChildCount());
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.loadList);
        assertEquals("song", ((Button) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        awaitIdle(activity);
        assertEquals(List.of("E2", "G2"), analyzed);
        assertEquals(analyzed, notes(drawn(activity)));

        // the loaded recording saved again under its own name keeps its sound
        click(activity, R.id.overlayButton3);
        ((EditText) activity.findViewById(R.id.saveName)).setText("song");
        click(activity, R.id.saveButton);
        // The same size shows that saving over the loaded file rewrote the same audio.
        assertEquals(saved, wav.length());
    }

    @Test
    public void aMicrophoneThatFailsGivesRecordBack() throws InterruptedException {
        MainActivity activity = calibrated();
        // Every recorder now fails to get its source, as a busy microphone does.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            throw new IllegalStateException("the microphone is in use");
        });
        click(activity, R.id.overlayButton);
        Object recorder = ReflectionHelpers.getField(activity, "musicRecorder");
        // This polls up to 100 × 10 ms for the recorder to flag its error before the next click.
        for (int wait = 0; !(boolean) ReflectionHelpers.getField(recorder, "error") && wait < 100; wait++) {
            Thread.sleep(10);
        }
        click(activity, R.id.overlayButton);
        assertEquals(MainActivity.State.IDLE, activity.getState());
        assertEquals(activity.getString(R.string.record), ((Button) activity.findViewById(R.id.overlayButton)).getText().toString());
    }
}
