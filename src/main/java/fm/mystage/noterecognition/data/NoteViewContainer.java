/*
 * Holds one drawing surface of the notes view: the bitmap and canvas can be replaced through the
 * setters, while the top offset is fixed when the container is built.
 */
package fm.mystage.noterecognition.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One drawn container of the notes view: its bitmap, the canvas drawing into it and its offset
 * from the top of the view.
 */
public class NoteViewContainer {

    private Bitmap bitmap;
    private Canvas canvas;
    private int offsetTop;

    /**
     * offsetTop has no setter, so moving a container means building a new one.
     */
    public NoteViewContainer(Bitmap bitmap, Canvas canvas, int offsetTop) {
        this.bitmap = bitmap;
        this.canvas = canvas;
        this.offsetTop = offsetTop;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public int getOffsetTop() {
        return offsetTop;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }
}
