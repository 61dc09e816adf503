package io.anyline.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import at.bravalia.anyline.camera.CameraController;

/**
 * The flash button over the preview: a tap switches the flash, and in auto mode the brightness of
 * the frames switches it. Drawn as a round button, yellow while the flash is on and grey while it
 * is off, with its word ("Flash", or "Auto" in auto mode).
 */
public class FlashView extends View {

    private final FlashViewConfig config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraController cameraController;
    private boolean autoModeEnabled;
    private boolean flashOn;

    public FlashView(Context context, FlashViewConfig config) {
        super(context);
        this.config = config;
        // A tap switches the flash in every mode, auto included.
        setOnClickListener(v -> setFlashOn(!flashOn));
    }

    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
        if (cameraController != null) {
            // A controller set later takes the current state, so a flash switched on before the
            // camera exists turns on then.
            cameraController.setFlashOn(flashOn);
        }
    }

    public void setAutoModeEnabled(boolean autoModeEnabled) {
        this.autoModeEnabled = autoModeEnabled;
        invalidate();
    }

    /** In auto mode, switches the flash as the brightness asks; otherwise does nothing. */
    public void setFlashOnIfAuto(boolean on) {
        // Outside auto mode the brightness never overrides the user's choice.
        if (autoModeEnabled) {
            setFlashOn(on);
        }
    }

    private void setFlashOn(boolean on) {
        flashOn = on;
        if (cameraController != null) {
            cameraController.setFlashOn(on);
        }
        invalidate();
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 28 dp radius: at a density of 3, 84 px, kept 42 px from the edges.
        float radius = 28 * getResources().getDisplayMetrics().density;
        float margin = radius / 2;
        // TOP alignment puts the button in the top-left corner; any other, bottom-right.
        float x = config.getAlignment() == CutoutConfig.CutoutAlignment.TOP ? margin + radius : getWidth() - margin - radius;
        float y = config.getAlignment() == CutoutConfig.CutoutAlignment.TOP ? margin + radius : getHeight() - margin - radius;
        paint.setColor(flashOn ? Color.rgb(255, 214, 0) : Color.rgb(120, 120, 120));
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.6f);
        // The baseline sits a fifth of the radius below the centre, so the word looks centred in
        // the circle.
        canvas.drawText(autoModeEnabled ? "Auto" : "Flash", x, y + radius * 0.2f, paint);
    }
}
