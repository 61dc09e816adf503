package io.anyline.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The mark shown under the cutout while no licence is accepted: a dark plate with the word
 * "UNLICENSED" in white.
 */
public class WatermarkView extends View {

    static final int WIDTH_DP = 140;
    static final int HEIGHT_DP = 32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect frameRect;
    private final Rect plate = new Rect();

    public WatermarkView(Context context) {
        super(context);
    }

    /** Places the mark centred under the cutout, on the preview surface. */
    public void updatePosition(RectF cutoutOnSurface, ScanView scanView) {
        float density = getResources().getDisplayMetrics().density;
        // Sized in dp: at a density of 2 the plate is 280 by 64 px.
        int width = Math.round(WIDTH_DP * density);
        int height = Math.round(HEIGHT_DP * density);
        // Centred under the cutout: a cutout centre of 540 with a width of 280 gives a left of
        // 400.
        int left = Math.round(cutoutOnSurface.centerX() - width / 2f);
        // The plate's top is half its height below the cutout, e.g. a cutout bottom of 500 with a
        // height of 64 gives 532.
        int top = Math.round(cutoutOnSurface.bottom + height / 2f);
        frameRect = new Rect(left, top, left + width, top + height);
        plate.set(frameRect);
        invalidate();
    }

    /** Where the mark stands on the preview surface, or null before it is placed. */
    public Rect getFrameRect() {
        return frameRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until updatePosition has run.
        if (frameRect == null) {
            return;
        }
        paint.setColor(Color.argb(200, 32, 32, 32));
        canvas.drawRect(plate, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is half the plate's height, and its baseline is lowered by 0.18 of the height
        // so the capitals sit about centred.
        paint.setTextSize(plate.height() * 0.5f);
        canvas.drawText("UNLICENSED", plate.exactCenterX(), plate.exactCenterY() + plate.height() * 0.18f, paint);
    }
}
