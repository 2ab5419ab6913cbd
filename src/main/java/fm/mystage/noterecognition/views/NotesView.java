/*
 * Draws a recording's detected notes and chord names as a staff split into pages of fixed-length
 * time containers stacked down the view, each 640 px tall with a chord strip above a five-line
 * note area. addDetection only queues detections; onDraw merges the queue into the shared list,
 * builds one bitmap per container of the current page, blits them, and then draws either the
 * container under the playback time or everything not yet baked into a bitmap. The drawToBitmap
 * flag, together with playback state and pageSwitched, decides in the getCanvas overloads whether
 * drawing lands in a container bitmap, with y relative to that container, or on the view canvas,
 * with absolute y. Notes go in two passes, ledger lines and chords first and boxes second, and
 * skipTillIndex merges repeated detections of one note into a single stretched box. setPage,
 * redraw and reset drop the bitmaps so the next onDraw rebuilds them.
 */
package fm.mystage.noterecognition.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.NoteComparator;
import fm.mystage.noterecognition.MainActivity;
import fm.mystage.noterecognition.R;
import fm.mystage.noterecognition.billing.Billings;
import fm.mystage.noterecognition.data.NoteViewContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotesView extends View {

    /**
     * Layout in pixels: one container stacks CONTAINER_MARGIN_TOP, the chord strip, the spacer and
     * the note area, 40 + 85 + 15 + 500 = 640 px, which is both the bitmap height and the vertical
     * step between containers.
     */
    private static final int CHORDS_CONTAINER_HEIGHT = 85;
    /**
     * How far a note box may reach past the outer staff lines before ledger lines are drawn, and
     * how far ledger lines stick out on each side of the box.
     */
    private static final int ADDITIONAL_LINE_TOLERANCE = 10;
    private static final int CONTAINER_MARGIN_TOP = 40;
    private static final int NOTES_CONTAINER_HEIGHT = 500;
    private static final int CHORDS_NOTES_SPACER_HEIGHT = 15;
    /**
     * The note area is split into 15 line steps, so one step is 500 / 15 ≈ 33.3 px and a half step
     * ≈ 16.7 px.
     */
    private static final int NOTE_RANGE = 15;
    private static final int NOTE_BORDER = 1;
    /**
     * Minimum attack distance between two chord labels; divided by 44100 as in getAttackInSeconds
     * it is about 0.5 s. isFinalAndEnabled uses half of it.
     */
    private static final int MIN_CHORD_ATTACK_OFFSET = 22000;
    /**
     * Left margin kept free for the clef; x positions map a container's seconds onto the width to
     * the right of it.
     */
    private static final int NOTE_OFFSET_LEFT = 150;

    /**
     * Assigned in onDraw and unboxed by every position method, so those methods need one onDraw to
     * have run first; being static, they are shared by all NotesView instances.
     */
    public static Float SECONDS_PER_CONTAINER = null;
    public static Integer CONTAINER_PER_PAGE = null;

    private Canvas canvas;
    private Paint linePaint;
    private Paint invisiblePaint;
    private Paint textPaint;
    private Paint timePaint;
    private Paint containerPaint;
    private Paint timeLinePaint;

    /**
     * Five fill paints from best to worst match; index i here pairs with index i in
     * noteBorderPaints, so both lists must keep the same length and order.
     */
    List<Paint> notePaints = new ArrayList<>();
    List<Paint> noteBorderPaints = new ArrayList<>();

    /**
     * Clef image views added to the parent layout, kept so redraw and reset can remove them again.
     */
    private List<ImageView> trebleClefViews = new ArrayList<ImageView>();

    /**
     * Bitmap containers of the current page in display order; null means onDraw must rebuild them
     * on its next call.
     */
    private List<NoteViewContainer> containerList;

    private float firstLineOffsetTop;
    private float lastLineOffsetTop;
    private float secondsTillFirstDetection = 0.0f;
    private float firstDetectionSecondRounded = 0.0f;
    /**
     * For each note, the index of the last detection already absorbed into a stretched box;
     * drawNote skips detections of that note up to that index. Cleared before the box pass and on
     * every onDraw.
     */
    private Map<Note, Integer> skipTillIndex = new HashMap<Note, Integer>();

    /**
     * All merged detections, shared by every instance; scans stop at the first detection of a
     * later page or container, which relies on attack rising with index. New detections wait in
     * detectionsOnHold until onDraw merges them.
     */
    private static List<Detection> detections = new ArrayList<Detection>();
    private static List<Detection> detectionsOnHold = new ArrayList<Detection>();
    private float songTime = 0.0f;
    private float songDuration = 0.0f;
    private boolean drawTimes = false;
    private Paint mDrawPaint = new Paint();

    /**
     * While true, and when not playing or just after a page switch, getCanvas targets container
     * bitmaps and the offset methods return container-relative y; onDraw clears it after a bitmap
     * pass.
     */
    private boolean drawToBitmap = false;
    /**
     * Highest container index baked into bitmaps so far; onDraw compares the newest detection's
     * container against it.
     */
    private int lastBitmapContainer = 0;
    /**
     * Last detection baked into the bitmaps; the next full draw starts from it and drawNote skips
     * anything at or before its attack.
     */
    private Detection drawFromDetection = null;
    /**
     * Index of the last container created by drawNextContainer, -1 before the first; also the
     * default container for getCanvas(), getChordOffsetTop() and getNoteContainerOffsetTop(float).
     */
    private int containerCounter = -1;
    /**
     * Attack distance, about 0.23 s at the 44100 divisor, within which a repeat of the same note
     * continues its box and octave levels get aligned.
     */
    private int sustain = 10000;
    private boolean mPlaying = false;
    private int lastDrawnAttack = 0;
    /**
     * Chord names of the last label drawn; isFinalAndEnabled accepts them again for a short time
     * after it.
     */
    private HashSet<String> lastChords = new HashSet<String>();
    private int lastDrawnChordAttack = 0;
    private int lastChordAttack = 0;
    /**
     * Index of the latest detection whose chord label was drawn; drawChords ignores earlier
     * detections and drawNotesFromDetectionIndex restarts its chord pass here.
     */
    private int drawChordsFromDetectionIndex = 0;
    private int lastDrawnChordContainer = 0;
    private int page = 1;
    private boolean pageButtonsDrawn = false;

    protected Handler handler = new Handler();
    /**
     * Set by setPage and cleared at the end of the next onDraw; for that frame everything is
     * redrawn into bitmaps even while playing.
     */
    private boolean pageSwitched = false;


    /**
     * Needs a MainActivity as context, since initDrawTimes casts getContext(). Each fill paint is
     * added together with its border paint so their indices stay matched.
     */
    public NotesView(Context context) {
        super(context);

        initDrawTimes();

        Paint paint;
        Paint borderPaint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff34E322);
        notePaints.add(paint);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xff229B16);
        noteBorderPaints.add(borderPaint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffC8E72B);
        notePaints.add(paint);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xff93A924);
        noteBorderPaints.add(borderPaint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffFDE144);
        notePaints.add(paint);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xffB8A019);
        noteBorderPaints.add(borderPaint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffFFBC09);
        notePaints.add(paint);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xff97720F);
        noteBorderPaints.add(borderPaint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffD84A18);
        notePaints.add(paint);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xff7B2E13);
        noteBorderPaints.add(borderPaint);

        // linePaint serves staff and ledger lines, note borders and the playback line;
        // invisiblePaint, alpha 0, lets the playback line vanish at time zero.
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(2f);
        linePaint.setColor(0xff000000);

        invisiblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        invisiblePaint.setStrokeWidth(2f);
        invisiblePaint.setAlpha(0);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(25f);
        textPaint.setColor(0xff000000);

        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextSize(26f);
        timePaint.setColor(0xff000000);

        // Alpha 0x60 makes the chord strip and note area translucent.
        containerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        containerPaint.setColor(0x60ffffff);


        timeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeLinePaint.setStrokeWidth(1f);
        timeLinePaint.setColor(0xff000000);

    }


    /**
     * Draws ledger lines for a note outside the staff, from the note's left edge minus the
     * tolerance to the right edge of coords (the end box passed by drawNote) plus the tolerance,
     * on the canvas of the note's container.
     */
    private void drawAdditionalNoteLines(float[] noteCoords, float[] coords, int detectionAttack) {
        float attackInSeconds = getAttackInSeconds(detectionAttack);
        if((noteCoords[3] + ADDITIONAL_LINE_TOLERANCE) < getNoteLineOffsetTop(0f, attackInSeconds)){
            for(int i = -5; i < 0; i++){
                float lineOffsetTop = getNoteLineOffsetTop(i, attackInSeconds);
                if(lineOffsetTop > (noteCoords[1] + ADDITIONAL_LINE_TOLERANCE)){
                    // draw
                    getCanvas(attackInSeconds).drawLine(
                            noteCoords[0] - ADDITIONAL_LINE_TOLERANCE,
                            lineOffsetTop,
                            coords[2] + ADDITIONAL_LINE_TOLERANCE,
                            lineOffsetTop,
                            linePaint);
                }
            }
        }else if(noteCoords[3] > getNoteLineOffsetTop(1f, attackInSeconds)){
            for(int i = 5; ; i++){
                float lineOffsetTop = getNoteLineOffsetTop(i, attackInSeconds);
                getCanvas(attackInSeconds).drawLine(
                        noteCoords[0] - ADDITIONAL_LINE_TOLERANCE,
                        lineOffsetTop,
                        coords[2] + ADDITIONAL_LINE_TOLERANCE,
                        lineOffsetTop,
                        linePaint);
                if(getNoteLineOffsetTop(i+1f, attackInSeconds) < (noteCoords[3] - ADDITIONAL_LINE_TOLERANCE)){
                    // keep drawing
                }else{
                    break;
                }
            }
        }
    }

    /**
     * Writes one chord name into its container bitmap (the ChordDetection overload of getCanvas
     * always returns the bitmap canvas) and records where and when the last label went, which
     * isChordToDraw and drawChords read for the next detection.
     */
    private void drawChord(Detection detection, ChordDetection chordDetection, int i, int chordCount, boolean onLongRecord){

        int attack = detection.getAttack();
        int detectionIndex = detections.indexOf(detection);
        float attackInSeconds = getAttackInSeconds(attack);
        float[] coords = getChordCoords(detection, chordDetection, 1);

        // The y shift centres up to three names in the strip: chordCount 1 adds 26, 2 adds 13, 3
        // adds 0, then 26 per row i. Example: two chords put baselines at top + 13 and top + 39.
        getCanvas(attackInSeconds, chordDetection).drawText(
                chordDetection.getChord().getName(),
                coords[0] + 1,
                coords[1] + (chordCount > 2 ? 0 : (chordCount > 1 ? 13 : 26)) + 26 * i,
                textPaint);
        // Only moves forward, so drawChords never reprocesses detections before this one.
        if(detectionIndex > drawChordsFromDetectionIndex){
            drawChordsFromDetectionIndex = detectionIndex;
        }
        // lastDrawnChordContainer and lastDrawnChordAttack make isChordToDraw refuse labels in an
        // earlier container or within MIN_CHORD_ATTACK_OFFSET of this one.
        lastDrawnChordContainer = getContainerIndexBySecond(getAttackInSeconds(detection.getAttack()));
        chordDetection.setDrawnToBitmap(true);
        lastDrawnChordAttack = attack;

        drawChordNotes(chordDetection, detection);
    }

    private void drawChordNotes(ChordDetection chordDetection, Detection detection) {
    }

    /**
     * Draws up to three distinct chord names for one detection once any of its chords passes
     * isChordToDraw, and returns whether something was drawn or still waits for its bitmap.
     * toIndex only reaches isChordToDraw.
     */
    private boolean drawChords(Detection detection, Integer toIndex){

        boolean onLongRecord = false;
        int i = 0;
        int chordCount = 0;
        HashSet<String> drawnChords = new HashSet<String>();
        boolean chordToDraw = false;

        // Detections before the last labelled one were handled in an earlier call.
        if(detections.indexOf(detection) < drawChordsFromDetectionIndex){
            return false; // already drawn
        }

        // One qualifying chord is enough to label the whole group.
        for(ChordDetection chordDetection : detection.getChordDetections()){
            chordToDraw = chordToDraw || isChordToDraw(detection, chordDetection, toIndex);
        }

        if(chordToDraw){
            for(ChordDetection chordDetection : detection.getChordDetections()){
                Chord chord = chordDetection.getChord();

                if(!isFinalAndEnabled(chordDetection, detection)){
                    continue;
                }

                // Counting pass: distinct final and enabled names, capped at 3, so drawChord can
                // centre the stack before any row is drawn.
                if(chordCount < 3){
                    if(!drawnChords.contains(chord.getName())){
                        chordCount++;
                    }
                    drawnChords.add(chord.getName());
                }
            }
            // The set is reused by the drawing pass to skip repeated names, so it starts empty
            // again.
            drawnChords.clear();
            chordToDraw = false;

            for(ChordDetection chordDetection : detection.getChordDetections()){
                Chord chord = chordDetection.getChord();

                if(!isFinalAndEnabled(chordDetection, detection)){
                    continue;
                }

                // Drawing pass: each new name gets the next row i, up to three rows.
                if(i < 3){
                    if(!drawnChords.contains(chord.getName())){
                        drawChord(detection, chordDetection, i, chordCount, onLongRecord);
                        drawnChords.add(chord.getName());
                        i++;
                        chordToDraw = true;
                    }
                }
            }

            // Only replaces lastChords when at least one label was drawn, so an empty pass keeps
            // the previous names alive for isFinalAndEnabled.
            if(i > 0){
                lastChords.clear();
                for(String chord: drawnChords){
                    lastChords.add(chord);
                }
            }
        }else{
            // No new label: still reports true when a final, enabled chord of this detection is
            // not yet marked as drawn into a bitmap.
            for(ChordDetection chordDetection : detection.getChordDetections()){
                if(!isFinalAndEnabled(chordDetection, detection)){
                    continue;
                }
                if(!chordDetection.isDrawnToBitmap()){
                    drawChordNotes(chordDetection, detection);
                    chordToDraw = true;
                }
            }
        }

        return chordToDraw;
    }

    /**
     * Draws detections fromIndex to toIndex inclusive of the current page in two passes: the first
     * draws chords (when asked) and ledger lines, the second draws the note boxes on top. Both
     * passes use and fill skipTillIndex through drawNote.
     */
    private void drawNotesFromDetectionIndex(Integer fromIndex, Integer toIndex, boolean drawChords) {
        // Null bounds mean the whole list, from 0 to the last index.
        if(fromIndex == null){
            fromIndex = 0;
        }
        if(toIndex == null){
            toIndex = detections.size() - 1;
        }

        int attack;
        Detection detection;
        float attackInSeconds;

        // chords have to be drawn from the last chord drawing position on this page
        int startIndex = fromIndex;
        // If the last chord label sits earlier on this page, the first pass starts there so chords
        // missed since then are caught up; notes still start at fromIndex.
        if(fromIndex > drawChordsFromDetectionIndex
                && getPageBySecond(getAttackInSeconds(detections.get(drawChordsFromDetectionIndex).getAttack())) == page)
        {
            startIndex = drawChordsFromDetectionIndex;
        }

        for(int i = startIndex; i <= toIndex; i++){
            detection = detections.get(i);
            attack = detection.getAttack();
            attackInSeconds = getAttackInSeconds(attack);
            // A detection from an earlier page, as stepping back one sustain can give, is skipped
            // in both passes. Hitting a later page trims toIndex so that the second pass stays
            // on this page.
            if(page > getPageBySecond(attackInSeconds)){
                // Moving fromIndex past a skipped detection keeps it out of both passes, for
                // example when drawNotesAndChords stepped back into the previous page.
                fromIndex = i + 1;
                continue;
            }if(page < getPageBySecond(attackInSeconds)){
                toIndex = i-1;
                break;
            }

            // A chord index left on an earlier page is pulled up to the current detection, so
            // chord spacing restarts on this page.
            if((detections.size() - 1) >= drawChordsFromDetectionIndex
                    && getPageBySecond(getAttackInSeconds(detections.get(drawChordsFromDetectionIndex).getAttack())) < page)
            {
                drawChordsFromDetectionIndex = i;
            }
            if(drawChords){
                drawChords(detection, toIndex);
            }
            // Indices below fromIndex only served the chord catch-up.
            if(i >= fromIndex) {
                // Sorting here also fixes the order the box pass walks below.
                Collections.sort(detection.getNoteDetections(), new NoteComparator());
                for (NoteDetection noteDetection : detection.getNoteDetections()) {
                    if (noteDetection.isDisabled()) {
                        continue;
                    }
                    // true: ledger-line pass only.
                    drawNote(detection, noteDetection, true);
                }
            }
        }

        // The ledger pass filled skipTillIndex; without clearing it the box pass would skip the
        // notes the ledger pass merged.
        skipTillIndex.clear();
        for(int i = fromIndex; i <= toIndex; i++) {
            detection = detections.get(i);
            for(NoteDetection noteDetection: detection.getNoteDetections()){
                if(noteDetection.isDisabled()){
                    continue;
                }
                // false: draws the boxes themselves.
                drawNote(detection, noteDetection, false);
            }
        }


    }

    /**
     * Draws a 2 px wide vertical line at songTime across the note area of its container, directly
     * on the view canvas; nothing is drawn when songTime lies on another page.
     */
    private void drawSongTime(){
        // draw on top of old line, invisible if 0f
        if(page != getPageBySecond(songTime)){
            return; // do not draw
        }

        int containerIndex = getContainerIndexBySecond(songTime);
        float containerTop = getNoteContainerOffsetTop(containerIndex, songTime);
        float[] noteOffset = getNoteOffset(songTime);

        canvas.drawLine(
                noteOffset[0],
                containerTop,
                noteOffset[0]+2,
                containerTop + NOTES_CONTAINER_HEIGHT,
                songTime > 0f ? linePaint : invisiblePaint
        );

    }

    /**
     * Attack values become seconds by dividing by 44100; 88200 gives 2.0 s.
     */
    private float getAttackInSeconds(int attack) {
        return attack / 44100f;
    }

    private Canvas getCanvas() {
        return getCanvas(containerCounter);
    }

    private Canvas getCanvas(float attackInSeconds) {
        return getCanvas(getContainerIndexBySecond(attackInSeconds));
    }

    private Canvas getCanvas(float attackInSeconds, ChordDetection chordDetection) {
        return getCanvas(getContainerIndexBySecond(attackInSeconds), chordDetection);
    }

    private Canvas getCanvas(float attackInSeconds, boolean inContainer) {
        return getCanvas(getContainerIndexBySecond(attackInSeconds), inContainer);
    }

    /**
     * Plain index overload: the bitmap canvas only under the drawToBitmap rules of the last
     * overload.
     */
    private Canvas getCanvas(int containerIndex) {
        return getCanvas(containerIndex, false);
    }

    /**
     * Always the container's bitmap canvas, whatever drawToBitmap says; containerIndex must exist
     * in containerList.
     */
    private Canvas getCanvas(int containerIndex, ChordDetection chordDetection) {

        return containerList.get(containerIndex).getCanvas();
    }

    /**
     * Bitmap canvas when forced by inContainer, or when drawing to bitmaps, not playing or just
     * switched page, and the container exists; otherwise the live view canvas. The y offsets must
     * match: container-relative for bitmaps, absolute for the view.
     */
    private Canvas getCanvas(int containerIndex, boolean inContainer) {
        return inContainer || (drawToBitmap && (pageSwitched || !mPlaying) && containerList != null && containerList.size() >= containerIndex + 1) ? containerList.get(containerIndex).getCanvas() : canvas;
    }

    /**
     * Returns the top of a container's chord strip. On the view, the index is recomputed from the
     * seconds when they are positive; in bitmap mode it is 0. Example: index 2 gives 2 × 640 + 40
     * = 1320.
     */
    private int getChordContainerOffsetTop(int containerIndex, float attackInSeconds, boolean ignoreBitmap) {

        if(!drawToBitmap || ignoreBitmap){
            if(attackInSeconds > 0.0f){
                containerIndex = new Float((attackInSeconds - SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE * (page - 1)) / SECONDS_PER_CONTAINER).intValue();
            }
        }else{
            containerIndex = 0;
        }
        return containerIndex * (CONTAINER_MARGIN_TOP + CHORDS_CONTAINER_HEIGHT + CHORDS_NOTES_SPACER_HEIGHT + NOTES_CONTAINER_HEIGHT) + CONTAINER_MARGIN_TOP;
    }

    /**
     * Returns left, top, right, bottom of a chord label. chordCount only adds 25 px per step to
     * the top; drawChord passes 1.
     */
    private float[] getChordCoords(Detection detection, ChordDetection chordDetection, int chordCount) {

        float attackInSeconds = getAttackInSeconds(detection.getAttack());
        int containerIndex = getContainerIndexBySecond(attackInSeconds);

        // Shifting the seconds back by whole containers and using index 0 leaves x unchanged but
        // makes the top come out as the first container's, which is the frame of the container
        // bitmap drawChord writes into.
        if(chordDetection.isFinal() && containerIndex > 0){
            // has been drawn in different container before
            attackInSeconds = attackInSeconds - (containerIndex * SECONDS_PER_CONTAINER);
            containerIndex = 0; // replace chord
        }

        float[] coords = new float[4];

        float pageStartSecond = (page - 1) * SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE;
        // x maps the seconds into the container onto the width right of the margin. Example: width
        // 1150, 4 s per container, page 1, 5 s gives container 1 and 150 + 1000 × 0.25 = 400.
        float left = NOTE_OFFSET_LEFT + (canvas.getWidth() - NOTE_OFFSET_LEFT) * ((attackInSeconds - pageStartSecond - (containerIndex * SECONDS_PER_CONTAINER)) / SECONDS_PER_CONTAINER);
        float top = getChordContainerOffsetTop(containerIndex, attackInSeconds, false) + 25 * chordCount;

        // Labels late in a container are clamped to 40 px from the right edge so the text stays on
        // screen.
        if(left > canvas.getWidth()-40){
            left = canvas.getWidth()-40;
        }
        coords[0] = left;
        coords[1] = top;
        // The box is square: height 33 - NOTE_BORDER = 32 px and width taken from it.
        coords[3] = top + 33 - NOTE_BORDER;
        coords[2] = left + coords[3] - coords[1];

        return coords;
    }

    private int getChordOffsetTop() {
        return getChordOffsetTop(containerCounter);
    }

    /**
     * Top of a container's chord strip from its index alone: 40 + index × 640.
     */
    private int getChordOffsetTop(int containerIndex) {
        return CONTAINER_MARGIN_TOP + containerIndex * (CONTAINER_MARGIN_TOP + CHORDS_CONTAINER_HEIGHT + CHORDS_NOTES_SPACER_HEIGHT + NOTES_CONTAINER_HEIGHT);
    }

    /**
     * notePaint must be an entry of notePaints; the matching border lies at the same index.
     */
    private Paint getNoteBorderPaint(Paint notePaint) {
        int notePaintIndex = notePaints.indexOf(notePaint);
        return noteBorderPaints.get(notePaintIndex);
    }

    private int getNoteContainerOffsetTop(float attackInSeconds){
        return getNoteContainerOffsetTop(containerCounter, attackInSeconds);
    }

    private int getNoteContainerOffsetTop(float attackInSeconds, boolean ignoreBitmap){
        return getNoteContainerOffsetTop(containerCounter, attackInSeconds, ignoreBitmap);
    }

    private int getNoteContainerOffsetTop(int containerIndex, float attackInSeconds) {
        return getNoteContainerOffsetTop(containerIndex, attackInSeconds, false);
    }

    private int getNoteContainerOffsetTop(int containerIndex, float attackInSeconds, boolean ignoreBitmap) {
        return getNoteContainerOffsetTop(containerIndex, attackInSeconds, ignoreBitmap, false);
    }

    /**
     * Top of a container's note area, 40 + 640 × index + 85 + 15. On the view the index is
     * recomputed from positive seconds; in bitmap mode, or with forceFirstContainer, it is 0 (top
     * 140). Example: index 2 gives 1420.
     */
    private int getNoteContainerOffsetTop(int containerIndex, float attackInSeconds, boolean ignoreBitmap, boolean forceFirstContainer) {
        if(!forceFirstContainer && (!drawToBitmap || ignoreBitmap)){
            if(attackInSeconds > 0.0f){
                containerIndex = new Float((attackInSeconds - SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE * (page - 1)) / SECONDS_PER_CONTAINER).intValue();
            }
        }else{
            containerIndex = 0;
        }
        return CONTAINER_MARGIN_TOP + (CONTAINER_MARGIN_TOP + CHORDS_CONTAINER_HEIGHT + CHORDS_NOTES_SPACER_HEIGHT + NOTES_CONTAINER_HEIGHT) * containerIndex + CHORDS_CONTAINER_HEIGHT + CHORDS_NOTES_SPACER_HEIGHT;
    }

    private float[] getNoteCoords(Detection detection, NoteDetection noteDetection) {
        return getNoteCoords(detection, noteDetection, false);
    }

    /**
     *
     * @param detection
     * @param noteDetection
     * @return float[4] with: 0=left, 1=top, 2=right, 3=bottom
     */
    private float[] getNoteCoords(Detection detection, NoteDetection noteDetection, boolean ignoreBitmap) {
        return getNoteCoords(detection, noteDetection, getAttackInSeconds(detection.getAttack()), ignoreBitmap);
    }

    /**
     * Returns the note box as left, top, right, bottom: x from the attack time, y from the note's
     * place in the Notes chain below H4.
     */
    private float[] getNoteCoords(Detection detection, NoteDetection noteDetection, float attackInSeconds, boolean ignoreBitmap) {

        float[] coords = new float[4];
        float[] noteOffset = getNoteOffset(attackInSeconds, ignoreBitmap);

        // walk down from H4, every note without accidental is half a line step
        float noteOffSetTop = -0.5f;
        // Walks from H4 down the chain through getLastNote, adding half a step for each
        // one-character name passed, and stops at the detected note or at the lowest note, whose
        // getLastNote is null. The note just below H4 ends at 0, the top of the note area.
        Note note = Notes.INSTANCES.get("H4");
        while(true){
            if(note.getName().length() == 1){
                noteOffSetTop += 0.5f;
            }
            note = note.getLastNote();

            if(note.getLastNote() == null){
                break;
            }else if(noteDetection.getNote().getName().equals(note.getName())
                    && (noteDetection.getNote().getLevel() == note.getLevel())){
                break;
            }
        }

        coords[0] = noteOffset[0];
        // Half steps become pixels at 500 / 15 per step; an offset of 1.5 puts the top 50 px below
        // the note area top.
        coords[1] = noteOffSetTop * NOTES_CONTAINER_HEIGHT / NOTE_RANGE + noteOffset[1];
        coords[3] = coords[1] + 33 - NOTE_BORDER;
        coords[2] = coords[0] + coords[3] - coords[1];

        return coords;
    }

    private float getNoteLineOffsetTop(float i, float attackInSeconds){
        return getNoteLineOffsetTop(i, attackInSeconds, false);
    }

    private float getNoteLineOffsetTop(float i, float attackInSeconds, boolean ignoreBitmap){
        return  getNoteContainerOffsetTop(attackInSeconds, ignoreBitmap) + 165 + i * NOTES_CONTAINER_HEIGHT / NOTE_RANGE + NOTE_BORDER;
    }

    /**
     *
     * @param attackInSeconds
     * @return float[2] with: [0]=left, [1]=top
     */
    private float[] getNoteOffset(float attackInSeconds){
        return getNoteOffset(attackInSeconds, false);
    }

    /**
     * x as in getChordCoords without clamping; y is the note area top of that container in the
     * frame chosen by drawToBitmap and ignoreBitmap.
     */
    private float[] getNoteOffset(float attackInSeconds, boolean ignoreBitmap) {

        int containerIndex = getContainerIndexBySecond(attackInSeconds);

        float x = NOTE_OFFSET_LEFT + (canvas.getWidth() - NOTE_OFFSET_LEFT) * ((attackInSeconds - (page - 1) * SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE - containerIndex * SECONDS_PER_CONTAINER) / SECONDS_PER_CONTAINER);
        float y = getNoteContainerOffsetTop(containerIndex, attackInSeconds, ignoreBitmap);

        return new float[]{x, y};
    }

    /**
     * Splits the range above AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE into as many bands as there
     * are paints and picks by match. Example: setting 50 gives steps 10, so above 90 gets paint 0,
     * above 80 paint 1, and 60 or below the last paint.
     */
    private Paint getNotePaint(NoteDetection noteDetection) {

        int rangePercentage = Settings.getInt("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE");
        float range = 100 - rangePercentage;
        int steps = (int)(range / notePaints.size());

        for(int i = 1; i <= notePaints.size(); i++){
            if(noteDetection.getMatchPercentage() > 100 - steps * (i)){
                return notePaints.get(i - 1);
            }
        }

        return notePaints.get(notePaints.size()-1);
    }

    /**
     * Formats minutes, seconds and the first two digits of the zero-padded milliseconds. Example:
     * 75.25 s gives 75250 ms and "1:15:25".
     */
    private String getTime(float attackInSeconds) {
        float milliseconds = attackInSeconds * 1000;
        int minutes = (int)(milliseconds / 60000);
        int seconds = (int)(milliseconds / 1000 % 60);
        return String.format("%d:%02d", minutes, seconds) + ":" + String.format("%02d", (int) (milliseconds % 1000)).substring(0, 2);
    }

    /**
     * Screens wider than 1000 px get all three time labels per container; narrower ones only the
     * first.
     */
    private void initDrawTimes() {
        Display display = ((MainActivity)getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if(size.x > 1000){
            drawTimes = true;
        }
    }

    /**
     * A chord may start a label only if its container is not before the last labelled one, its
     * attack is at least MIN_CHORD_ATTACK_OFFSET after the last label, and it is not in a bitmap
     * yet.
     */
    private boolean isChordToDraw(Detection detection, ChordDetection chordDetection, Integer toIndex) {

        float attackInSeconds = getAttackInSeconds(detection.getAttack());
        int containerIndex = getContainerIndexBySecond(attackInSeconds);

        return lastDrawnChordContainer <= containerIndex
                && (lastDrawnChordAttack + MIN_CHORD_ATTACK_OFFSET) <= detection.getAttack()
                && !chordDetection.isDrawnToBitmap();
    }

    /**
     * A name from the last label stays valid within half the offset, 11000 attack units, even when
     * not final or disabled; otherwise the chord must be final and not disabled.
     */
    private boolean isFinalAndEnabled(ChordDetection chordDetection, Detection detection) {
        // this chord was found last time and it was drawn until the last container
        // draw it in this container too
        if(lastChords.contains(chordDetection.getChord().getName())
                && detection.getAttack() < (lastDrawnChordAttack + MIN_CHORD_ATTACK_OFFSET/2)){
            return true;
        }else{
            if(chordDetection.isFinal()){
                return !chordDetection.isDisabled();
            }else{
                return false;
            }
        }
    }

    /**
     * With seconds 0 the index is not recomputed, so the height reaches the note area of the
     * container two past the last one: for containerCounter 0, 40 + 640 × 2 + 100 = 1420.
     */
    private void setNotesViewHeight() {
        getLayoutParams().height = getNoteContainerOffsetTop(containerCounter + 2, 0f, true);
        requestLayout();
    }

    /**
     * Queued only; onDraw merges the queue so the shared list never changes during a draw.
     */
    public void addDetection(Detection detection) {
        detectionsOnHold.add(detection);
    }

    /**
     * Appends one container bitmap for containerCounter + 1 and grows the view. Needs this.canvas
     * from onDraw for the width, and drawToBitmap true so the line offsets come out relative to
     * the bitmap.
     */
    public void drawNextContainer() {
        containerCounter += 1;

        // Each bitmap is one container high, 640 px.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), CONTAINER_MARGIN_TOP + CHORDS_CONTAINER_HEIGHT + CHORDS_NOTES_SPACER_HEIGHT + NOTES_CONTAINER_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float noteContainerTop = CONTAINER_MARGIN_TOP + CHORDS_CONTAINER_HEIGHT + CHORDS_NOTES_SPACER_HEIGHT;
        canvas.drawRect(0f, CONTAINER_MARGIN_TOP, canvas.getWidth(), CONTAINER_MARGIN_TOP + CHORDS_CONTAINER_HEIGHT, containerPaint);
        canvas.drawRect(0f, noteContainerTop, canvas.getWidth(), noteContainerTop + NOTES_CONTAINER_HEIGHT, containerPaint);

        // draw notes container lines
        float top;
        for(int i = 0; i < 5; i++) {
            top = getNoteLineOffsetTop(i, 0);
            if(i == 0){
                firstLineOffsetTop = top;
            }else if(i == 5){
                lastLineOffsetTop = top;
            }
            canvas.drawLine(0f, top, this.canvas.getWidth(), top, linePaint);
        }

        // draw time bar
        top = noteContainerTop + 462;
        canvas.drawLine(0, top, canvas.getWidth(), top, timeLinePaint);
        for (int i = 1; i < 4; i++) {

            int divisions = 4;
            // Ticks split the width right of the margin into quarters; width 1150 gives x 400, 650
            // and 900. The label time counts from the page start, so container 0 of page 1 at 4 s
            // per container shows 1, 2 and 3 s.
            int left = NOTE_OFFSET_LEFT + (canvas.getWidth() - NOTE_OFFSET_LEFT) / divisions * i;

            float second = (page - 1) * SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE + containerCounter * SECONDS_PER_CONTAINER + i * (SECONDS_PER_CONTAINER / divisions);
            if(drawTimes || i == 1){
                // Past 600 s the minutes reach two digits, so the label moves further left to stay
                // clear of the tick.
                canvas.drawText(getTime(second), left - (second > 600f ? 115 : 95), top + 28, timePaint);
            }
            // Each tick runs half the space left to the note area bottom, (640 - 602) / 2 = 19 px.
            canvas.drawLine(left, top, left, top + (noteContainerTop + NOTES_CONTAINER_HEIGHT - top) / 2, timeLinePaint);

        }

        // ignoreBitmap gives the absolute y of the line just above the staff, since the clef is a
        // separate view in the parent layout, not part of the bitmap.
        drawTrebleClef(containerCounter, 495, (int) getNoteLineOffsetTop(-1.97f, 0f, true));

        setNotesViewHeight();

        // The bitmap's offset in the view works out to 640 × containerCounter, where onDraw blits
        // it.
        NoteViewContainer container = new NoteViewContainer(bitmap, canvas, getNoteContainerOffsetTop(containerCounter, 0f, true) - CONTAINER_MARGIN_TOP - CHORDS_CONTAINER_HEIGHT - CHORDS_NOTES_SPACER_HEIGHT);
        containerList.add(container);

        requestLayout();
    }

    public void drawNote(Detection detection, NoteDetection noteDetection, boolean ledgerLines) {
        drawNote(detection, noteDetection, ledgerLines, false);
    }

    /**
     * Draws one detected note: with ledgerLines it only adds ledger lines, otherwise a box
     * stretched to the last nearby repeat of the same note in the same container. May mark weak,
     * isolated notes as disabled and adjust octave levels of neighbours.
     */
    public void drawNote(Detection detection, NoteDetection noteDetection, boolean ledgerLines, boolean ignoreBitmap) {

        Paint notePaint;
        float[] endCoords;

        float[] coords = getNoteCoords(detection, noteDetection, ignoreBitmap);

        int detectionIndex = detections.indexOf(detection);

        // This detection was already absorbed into an earlier box of the same note.
        if(!ignoreBitmap && skipTillIndex.get(noteDetection.getNote()) != null && skipTillIndex.get(noteDetection.getNote()) >= detectionIndex){
            return;
        }

        notePaint = getNotePaint(noteDetection);

        Detection nextDetection = null;
        NoteDetection nextNoteDetection = null;
        NoteDetection improvedNoteDetection = noteDetection;

        // Only on a full redraw: repeats of the same name within sustain get their level aligned
        // with this one, in one direction or the other, which changes the stored detections.
        if(!mPlaying || pageSwitched){
            for (int i = detections.indexOf(detection); i < detections.size(); i++) {
                if ((detections.get(i).getAttack() < detection.getAttack() + sustain) && detections.get(i).getAttack() > detection.getAttack()) {
                    for (NoteDetection nextNoteDetectionTmp : detections.get(i).getNoteDetections()) {
                        if (!nextNoteDetectionTmp.isDisabled() && nextNoteDetectionTmp.getNote().getName().equals(noteDetection.getNote().getName())) {
                            if (nextNoteDetectionTmp.getNote().getLevel() < noteDetection.getNote().getLevel() && noteDetection.getOriginalDetection() == null) {
                                // same note but wrong level
                                // rebuild note detection and avoid wrong level errors
                                nextNoteDetectionTmp.setNote(noteDetection.getNote());
                                continue;
                            } else if (nextNoteDetectionTmp.getNote().getLevel() > noteDetection.getNote().getLevel() && nextNoteDetectionTmp.getOriginalDetection() == null) {
                                noteDetection.setNote(nextNoteDetectionTmp.getNote());
                            }
                        }
                    }
                }
            }
            // Detections at or before drawFromDetection already sit in a bitmap; only the forced
            // ignoreBitmap path redraws them.
            if(drawFromDetection != null && detection.getAttack() <= drawFromDetection.getAttack()){
                if(!ignoreBitmap){
                    return;
                }
            }
        }

        if(detectionIndex + 1 < detections.size()){
            // Looks for later detections of the same note to stretch the box, and records them in
            // skipTillIndex so they are not drawn again.
            for (int i = detectionIndex + 1; i < detections.size(); i++) {

                // Stops at the end time of this note's container, so a box never crosses into the
                // next row.
                if(getAttackInSeconds(detections.get(i).getAttack()) > (getContainerIndexBySecond(getAttackInSeconds(detection.getAttack())) + 1) * SECONDS_PER_CONTAINER + SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE * (page-1)){
                    break;
                }

                NoteDetection nextNoteDetectionTmp = null;
                for (NoteDetection nextNoteDetectionTest : detections.get(i).getNoteDetections()) {
                    // Same Note object, not just the same name.
                    if (nextNoteDetectionTest.getNote() == noteDetection.getNote() && !nextNoteDetectionTest.isDisabled()) {
                        nextNoteDetectionTmp = nextNoteDetectionTest;
                        break;
                    }
                }

                if(nextNoteDetectionTmp != null) {

                    nextDetection = detections.get(i);
                    skipTillIndex.put(nextNoteDetectionTmp.getNote(), i);

                    // The best-matching repeat decides the box colour in the box pass.
                    if(nextNoteDetectionTmp.getMatchPercentage() > improvedNoteDetection.getMatchPercentage()){
                        nextNoteDetection = nextNoteDetectionTmp;
                        improvedNoteDetection = nextNoteDetectionTmp;
                    }else{
                        nextNoteDetection = nextNoteDetectionTmp;
                    }
                } else {
                    // A gap longer than sustain since the last repeat ends the box.
                    if (nextDetection != null && nextDetection.getAttack() + sustain < detections.get(i).getAttack()) {
                        // note not detected anymore (on original detection)
                        break;
                    }
                    // With no repeat yet, a gap longer than sustain after this note ends the
                    // search.
                    if (nextDetection == null && detection.getAttack() + sustain < detections.get(i).getAttack()) {
                        // note not detected anymore (on original detection)
                        break;
                    }
                }
            }
        }

        // No repeat: a note in one of the two weakest bands is disabled and not drawn, when
        // drawing to bitmaps or when a detection exists more than sustain later; otherwise it is a
        // single square.
        if(nextDetection == null) {
            if((drawToBitmap || (!noteDetection.isDisabled() && detections.get(detections.size() -1).getAttack() > detection.getAttack() + sustain)) && (notePaint == notePaints.get(notePaints.size() - 1) || notePaint == notePaints.get(notePaints.size() - 2))){
                // very low percentage, disable note
                noteDetection.setDisabled(true);
                return;
            }
            endCoords = coords;
        }else{
            // draw line from note over dot
            endCoords = getNoteCoords(nextDetection, nextNoteDetection);
            // An end box left of the start, as from another row, falls back to a single square.
            if(endCoords[2] < coords[0]){
                endCoords = coords;
            }
        }

        if (ledgerLines) {
            if((coords[3] - ADDITIONAL_LINE_TOLERANCE > getNoteLineOffsetTop(5, getAttackInSeconds(detection.getAttack()))
                || coords[3] - ADDITIONAL_LINE_TOLERANCE < getNoteLineOffsetTop(0, getAttackInSeconds(detection.getAttack()))
                )){
                drawAdditionalNoteLines(coords, endCoords, detection.getAttack());
            }
        } else {

            // The best repeat's colour, chosen in the forward scan.
            notePaint = getNotePaint(improvedNoteDetection);

            float attackInSeconds = getAttackInSeconds(detection.getAttack());

            // On the live canvas, the note under playback grows by 5 px on each side; its time
            // span is estimated from the box width over the canvas width times
            // SECONDS_PER_CONTAINER.
            if(!drawToBitmap && songTime >= attackInSeconds && (songTime <= attackInSeconds + (SECONDS_PER_CONTAINER * 1.0f * (endCoords[2] - coords[0])) / canvas.getWidth())){
                // enlarge the note that is currently playing
                coords[0] -= 5;
                coords[1] -= 5;
                endCoords[2] += 5;
                endCoords[3] += 5;
            }

            // draw note
            getCanvas(attackInSeconds, ignoreBitmap).drawRoundRect(new RectF(coords[0] - 1, coords[1] - 1, endCoords[2] + 1, endCoords[3] + 1), 3, 3, linePaint); // border
            // The outline is drawn 1 px larger with linePaint first, so the fill leaves a 1 px
            // frame.
            getCanvas(attackInSeconds, ignoreBitmap).drawRoundRect(new RectF(coords[0], coords[1], endCoords[2], endCoords[3]), 3, 3, notePaint);

            // Names longer than two characters get a "#" in the box corner.
            if (noteDetection.getNote().getName().length() > 2) {
                getCanvas(attackInSeconds, ignoreBitmap).drawText("#", coords[0] + 1, coords[1] + 26, textPaint);  // #
            }
        }
    }

    /**
     * Full redraw of notes and chords, starting at the first detection of the page or, after a
     * bitmap pass, at drawFromDetection.
     */
    public void drawNotesAndChords() {
        if(detections.size() == 0){
            return;
        }

        int fromIndex = 0;
        secondsTillFirstDetection = 0.0f;
        firstDetectionSecondRounded = 0.0f;
        // Without drawFromDetection, the start is the first detection on the current page.
        if(drawFromDetection == null){
            for (int i = 0; i < detections.size(); i++) {
                Detection detection = detections.get(i);
                int page = getPageBySecond(getAttackInSeconds(detection.getAttack()));
                if(page == this.page){
                     fromIndex = i;
                     break;
                 }
            }
        }else{
            fromIndex = detections.indexOf(drawFromDetection);
        }

        // step back until a detection outside the sustain of the last drawn detection
        for(int i = fromIndex; i >= 0; i--){
            // Steps back to the first detection at least sustain before drawFromDetection, so the
            // level alignment and chord pass see the earlier neighbours. Example:
            // drawFromDetection at 100000 starts at the last detection at or below 90000. Without
            // drawFromDetection the first step draws.
            if(drawFromDetection == null  || detections.get(i).getAttack() <= drawFromDetection.getAttack() - sustain){
                drawNotesFromDetectionIndex(i, null, true);
                break;
            }
        }
    }

    /**
     * While playing, redraws just the detections of the container holding songTime, without
     * chords, on the live canvas.
     */
    public void drawPlayedNotesAndChords() {

        if(page != getPageBySecond(songTime)){
            return;
        }
        Integer fromIndex = null;
        Integer toIndex = null;

        Detection detection;
        // fromIndex is the first detection in the playback container; toIndex the first one in a
        // later container. When no detection lies there both stay null and the whole list is
        // passed on.
        for(int i = 0; i < detections.size(); i++){
            detection = detections.get(i);
            if(page > getPageBySecond(getAttackInSeconds(detection.getAttack()))){
                continue;
            }
            int containerIndex = getContainerIndexBySecond(songTime);
            if(fromIndex == null && getContainerIndexBySecond(getAttackInSeconds(detection.getAttack())) == containerIndex){
                fromIndex = detections.indexOf(detection);
            }else{
                if(fromIndex != null && getContainerIndexBySecond(getAttackInSeconds(detection.getAttack())) > containerIndex){
                    toIndex = detections.indexOf(detection);
                    break;
                }
            }
        }

        drawNotesFromDetectionIndex(fromIndex, toIndex, false);
    }

    public void drawToBitmap() {
        drawToBitmap = true;
    }

    /**
     * Adds a clef image for a container to the notes layout with id 100 + containerIndex, so a
     * container that already has one is skipped. Exceptions are swallowed.
     */
    public void drawTrebleClef(int containerIndex, int size, int startTop){

        MainActivity activity;
        ImageView trebleClefView;

        try {
            activity = (MainActivity) getContext();
            if(activity.findViewById(100 + containerIndex) == null) {
                ViewGroup notesViewLayout = (ViewGroup) activity.findViewById(R.id.notesViewLayout);

                trebleClefView = new ImageView(notesViewLayout.getContext());
                trebleClefView.setId(100+containerIndex);
                trebleClefView.setImageResource(R.drawable.trebleclef);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.trebleClefMargin), startTop, 0, 0);
                trebleClefView.setLayoutParams(layoutParams);

                trebleClefViews.add(trebleClefView);

                notesViewLayout.addView(trebleClefView);
            }
        }catch (Exception e){

        }
    }

    public int getContainerBySecond(float attackInSeconds){
        return getContainerIndexBySecond(attackInSeconds) + 1;
    }

    /**
     * Index of the container within the current page. Example: 4 s per container, 5 per page, page
     * 2, 25 s gives (25 - 20) / 4 = 1.25, so 1.
     */
    public int getContainerIndexBySecond(float attackInSeconds){
        return new Float((attackInSeconds - (SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE * (page - 1))) / SECONDS_PER_CONTAINER).intValue();
    }

    public int getPage() {
        return page;
    }

    /**
     * One-based page of a time: 25 s with 20 s per page gives 2.
     */
    public int getPageBySecond(float attackInSeconds) {
        return new Float(attackInSeconds / SECONDS_PER_CONTAINER / CONTAINER_PER_PAGE).intValue() + 1;
    }

    /**
     * Per frame: resets chord state after a page switch, fixes the layout sizes, rebuilds missing
     * bitmaps, decides whether this frame bakes new detections into bitmaps, merges the queue,
     * blits the bitmaps and draws the rest on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a song duration nothing is drawn, and a pending page switch is dropped.
        if(songDuration <= 0.0f){
            pageSwitched = false;
            return;
        }

        // For detections of the new page, chords drawn into a bitmap are enabled again and all are
        // unmarked, so the rebuilt bitmaps get their labels again.
        if(pageSwitched){
            Detection detection;
            float attackInSeconds;
            for (int i = 0; i < detections.size(); i++) {
                detection = detections.get(i);
                attackInSeconds = getAttackInSeconds(detection.getAttack());
                if(page > getPageBySecond(attackInSeconds)){
                    continue;
                }if(page < getPageBySecond(attackInSeconds)){
                    break;
                }
                for(ChordDetection chordDetection : detection.getChordDetections()){
                    if(chordDetection.isDrawnToBitmap()){
                        chordDetection.setDisabled(false);
                    }
                    chordDetection.setDrawnToBitmap(false);
                }
            }
            resetDetections();
        }

        // Chosen once from the first canvas width, 2 s below 1000 px and 4 s otherwise, and then
        // kept.
        if(SECONDS_PER_CONTAINER == null){
            if(canvas.getWidth() < 1000){
                SECONDS_PER_CONTAINER = 2f;
            }else{
                SECONDS_PER_CONTAINER = 4f;
            }
        }

        // && binds tighter than ||: 5 containers per page when longRecords is checked without a
        // price, or when that SKU is owned; otherwise 100.
        if(Billings.isChecked(Billings.Sku.longRecords) && !Billings.hasPrice(Billings.Sku.longRecords) || Billings.hasSku(Billings.Sku.longRecords)){
            CONTAINER_PER_PAGE = 5;
        }else{
            CONTAINER_PER_PAGE = 100;
        }

        MainActivity mainActivity;
        boolean drawToBitmapTmp;
        mainActivity = ((MainActivity) getContext());
        this.canvas = canvas;

        // Playback state decides between the played-container path and the full redraw below.
        mPlaying = (mainActivity.getState() == MainActivity.State.PLAYING);

        // create the container bitmaps of the current page
        if(containerList == null){
            System.gc();
            // drawNextContainer needs bitmap-relative offsets, so drawToBitmap is forced on and
            // restored afterwards.
            drawToBitmapTmp = drawToBitmap;
            drawToBitmap = true;
            containerList = new ArrayList<NoteViewContainer>();
            containerCounter = -1;
            // Full pages except the song's last page, which gets containers up to the end.
            // Example: 4 s, 5 per page, 30 s long: page 1 gets 5, page 2 gets (30 - 20) / 4 = 2 +
            // 1 = 3.
            int containers = songDuration > (SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE) && page < getPageBySecond(songDuration) ? CONTAINER_PER_PAGE : getContainerBySecond(songDuration);
            for(int i = 0; i < containers; i++){
                drawNextContainer();
            }
            drawToBitmap = drawToBitmapTmp;

        }

        Detection firstNewDetection = null;
        Detection lastDetection = null;
        if(detections.size() > 0) {

            // load the rest to bitmap
            if(detectionsOnHold.size() > 0 || (drawToBitmap && (!mPlaying || pageSwitched))) {
                // The container of the newest queued detection, or of the newest merged one during
                // a bitmap redraw; it stays -1 when that detection is on another page.
                int newContainerIndex = -1;

                if (detectionsOnHold.size() > 0) {
                    int latestPage = getPageBySecond(getAttackInSeconds(detectionsOnHold.get(detectionsOnHold.size() - 1).getAttack()));
                    if(latestPage == page){
                        newContainerIndex = getContainerIndexBySecond(getAttackInSeconds(detectionsOnHold.get(detectionsOnHold.size() - 1).getAttack()));
                    }
                } else if(drawToBitmap) {
                    if (detections.size() > 0) {
                        int latestPage = getPageBySecond(getAttackInSeconds(detections.get(detections.size() -1 ).getAttack()));
                        if(latestPage == page){
                            newContainerIndex = getContainerIndexBySecond(getAttackInSeconds(detections.get(detections.size() - 1).getAttack()));
                        }
                    }
                }
                Detection latestDetection;
                if (newContainerIndex > -1) {
                    latestDetection = detections.get(detections.size() - 1);
                    // Bakes when the queue reaches past the last baked container while the merged
                    // detections end before it, meaning a container was completed, or whenever a
                    // bitmap pass is already on.
                    if ((newContainerIndex > lastBitmapContainer && getContainerIndexBySecond(getAttackInSeconds(latestDetection.getAttack())) < newContainerIndex) || drawToBitmap) {
                        if (detectionsOnHold.size() > 0) {
                            firstNewDetection = detectionsOnHold.get(0);
                        }
                        lastBitmapContainer = newContainerIndex;
                        drawToBitmap = true;
                        lastDetection = latestDetection;
                    }
                }
            }
        }

        // Merged only after the decision above, so lastDetection is the newest detection from
        // before this frame.
        detections.addAll(detectionsOnHold);

        // skipTillIndex from the previous frame refers to old draws.
        skipTillIndex.clear();
        detectionsOnHold.clear();

        // draw bitmaps
        NoteViewContainer container;
        // Each bitmap goes at its own offset, 640 px per container.
        for (Iterator<NoteViewContainer> i = containerList.iterator(); i.hasNext(); ) {
            container = i.next();
            canvas.drawBitmap(container.getBitmap(), 0, container.getOffsetTop(), mDrawPaint);
        }


        // While playing, only the playback container and line are redrawn on top of the bitmaps.
        if (mPlaying && !pageSwitched) {
            drawPlayedNotesAndChords();
            drawSongTime();
        } else {
            drawNotesAndChords();
        }

        // After a bitmap pass the next full draws start at the first newly merged detection, or at
        // the newest older one.
        if(drawToBitmap && (!mPlaying || pageSwitched)){
            drawFromDetection = firstNewDetection != null ? firstNewDetection : lastDetection;
            drawToBitmap = false;
        }

        // Page buttons are created once and again after reset.
        if(!pageButtonsDrawn){
            mainActivity.createPageButtons();
            pageButtonsDrawn = true;
        }

        if(pageSwitched){
            pageSwitched = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Removes the clef views and drops the bitmaps, then asks for a new frame, whose onDraw
     * rebuilds containers and clefs and bakes all detections of the page.
     */
    public void redraw() {

        MainActivity mainActivity = (MainActivity) getContext();
        ViewGroup notesViewLayout = (ViewGroup) mainActivity.findViewById(R.id.notesViewLayout);
        for(ImageView trebleClefView: trebleClefViews){
            notesViewLayout.removeView(trebleClefView);
        }
        drawToBitmap = true;
        resetBitmap();
        postInvalidate();

    }

    /**
     * Clears all detections, returns to page 1 and time 0, removes clefs and page buttons and
     * drops the bitmaps; needs a MainActivity context.
     */
    public void reset(){

        detections.clear();
        detectionsOnHold.clear();

        MainActivity mainActivity = (MainActivity) getContext();
        ViewGroup notesViewLayout = (ViewGroup) mainActivity.findViewById(R.id.notesViewLayout);
        containerCounter = 0;
        songTime = 0.0f;
        page = 1;
        for(ImageView trebleClefView: trebleClefViews){
            notesViewLayout.removeView(trebleClefView);
        }
        pageButtonsDrawn = false;
        mainActivity.clearPageButtons();
        trebleClefViews.clear();
        setNotesViewHeight();
        resetBitmap();
        resetDetections();

    }

    /**
     * Recycles each container bitmap and nulls the list, which makes the next onDraw rebuild the
     * containers; bitmap progress and chord state restart too.
     */
    public void resetBitmap() {

        if(containerList != null){
            NoteViewContainer container;
            for (Iterator<NoteViewContainer> i = containerList.iterator(); i.hasNext(); ) {
                container = i.next();
                container.getBitmap().recycle();
                container.setBitmap(null);
                container.setCanvas(null);
            }
        }


        if(containerList != null){
            containerList.clear();
        }
        resetDetections();
        containerList = null;
        drawFromDetection = null;
        lastBitmapContainer =0;
        System.gc();
    }

    /**
     * Clears only chord-label state, so chord spacing restarts from scratch.
     */
    public void resetDetections() {
        lastChords.clear();
        lastDrawnChordAttack = 0;
        lastChordAttack = 0;
        drawChordsFromDetectionIndex = 0;
        lastDrawnChordContainer = 0;
    }

    /**
     * The page switch flag is set after redraw; since postInvalidate only schedules the draw, the
     * next onDraw still sees it.
     */
    public void setPage(int page) {
        this.page = page;
        ((MainActivity) getContext()).createPageButtons();
        redraw();

        pageSwitched = true;
    }

    public void setSongDuration(float duration) {
        this.songDuration = duration;
    }

    /**
     * Read by the next onDraw for the playback line and note enlargement; nothing is invalidated
     * here.
     */
    public void updateSongTime(float songTime){
        this.songTime = songTime;
    }

}
