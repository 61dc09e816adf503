package at.bravalia.anyline.models;

import android.graphics.Bitmap;

/** An image a scan works on, held as a bitmap. */
public class AnylineImage {

    private Bitmap bitmap;

    public AnylineImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        // Width and height report 0 once the image has been released.
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** A copy that stays valid after this image is released. */
    @Override
    public AnylineImage clone() {
        // The copy has its own bitmap, so releasing either image leaves the other intact. A
        // released image clones to an empty one.
        return new AnylineImage(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
    }

    public void release() {
        if (bitmap != null) {
            // Nulling after recycle makes a second release a no-op.
            bitmap.recycle();
            bitmap = null;
        }
    }
}
