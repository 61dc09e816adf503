package io.anyline.plugin.document;

import android.content.Context;
import android.graphics.PointF;

import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.util.NumUtil;

import io.anyline.plugin.AbstractScanPlugin;
import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scans a document: in the preview the engine reports the document's square and whether its
 * shape and brightness are good; then a picture is taken (unless shaking or too dark), and the
 * engine hands back the document cut out of the picture and straightened, which becomes the
 * result. Corner detection on a picture, and transforming a picture along given corners, can be
 * asked for.
 */
public class DocumentScanPlugin extends AbstractScanPlugin<ScanResult<AnylineImage>> {

    static final String MODULE = "anyline/module_document";

    /**
     * Volatile, so a change made on one thread is seen by engine callbacks on another.
     */
    private volatile DocumentScanState scanState = DocumentScanState.PREVIEW;
    private volatile boolean skipImages;
    /**
     * True until the first "$brightness" info, so the first valid shape can take a picture.
     */
    private boolean brightnessValid = true;
    private float minBrightness;
    private boolean postProcessingEnabled;
    private Square currentDocSquare;
    private AnylineImage fullImage;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one; it stays until
     * "$resizeWidth" is reported.
     */
    private float resizeWidth = Float.MIN_VALUE;
    /**
     * Integer.MIN_VALUE until "$contourBorder" is reported.
     */
    private int contourBorder = Integer.MIN_VALUE;

    public DocumentScanPlugin(Context context, String id, String licenseKey) {
        super(context, id, licenseKey, MODULE + "/anyline_assets.json", "document_scanning", MODULE, "DOCUMENT");
    }

    public DocumentScanState getScanState() {
        return scanState;
    }

    /** While set, no picture is taken (the phone shakes). */
    public void setSkipImages(boolean skipImages) {
        this.skipImages = skipImages;
    }

    public void setDocumentRatios(Double... ratios) {
        anylineController.setStartVariable("$documentRatios", Arrays.asList(ratios));
    }

    public void setMaxDocumentRatioDeviation(Double maxDeviation) {
        anylineController.setStartVariable("$maxDocumentRatioDeviation", maxDeviation);
    }

    public void setMaxDocumentOutputResolution(Double width, Double height) {
        anylineController.setStartVariable("$maxOutputResolutionWidth", width);
        anylineController.setStartVariable("$maxOutputResolutionHeight", height);
    }

    public void setPostProcessingEnabled(boolean postProcessingEnabled) {
        this.postProcessingEnabled = postProcessingEnabled;
        // Kept here as well, so the getter answers without asking the engine.
        anylineController.setStartVariable("$postProcessingEnabled", postProcessingEnabled ? 1 : 0);
    }

    public boolean getPostProcessingEnabled() {
        return postProcessingEnabled;
    }

    /** The brightness below which no picture is taken. */
    public void setMinBrightness(float minBrightness) {
        this.minBrightness = minBrightness;
        // Kept locally because onInfo compares each reported brightness against it; the default 0
        // passes any non-negative brightness.
        anylineController.setStartVariable("$minBrightness", minBrightness);
    }

    public boolean isBrightnessValid() {
        return brightnessValid;
    }

    public Square getCurrentDocSquare() {
        return currentDocSquare;
    }

    /** The picture taken for the document, in full size. */
    public AnylineImage getFullImage() {
        return fullImage;
    }

    /** The width of the image the engine found outlines in. */
    public float getResizeWidth() {
        return resizeWidth;
    }

    /** The border the engine adds around an outline. */
    public int getContourBorder() {
        return contourBorder;
    }

    /** Asks the engine to find the document's corners on the picture taken. */
    public void triggerPictureCornerDetection() {
        // The state changes before the engine is asked, so onInfo already sees CORNER_DETECTION
        // when the engine answers.
        scanState = DocumentScanState.CORNER_DETECTION;
        anylineController.setStartVariable("$triggerCornerDetection", 1);
    }

    /** Asks the engine to straighten the picture along the given outline. */
    public void transformPicture(AnylineImage picture, List<PointF> outline) {
        // The result of the transform carries this picture as its full image.
        fullImage = picture;
        scanState = DocumentScanState.IMAGE_TRANSFORM;
        // The outline is copied, so later changes to the caller's list do not reach the engine.
        anylineController.setStartVariable("$transformOutline", new ArrayList<>(outline));
    }

    public static List<PointF> pointsFromSquare(Square square) {
        // The outline goes round the square: upper left, upper right, lower right, lower left.
        List<PointF> points = new ArrayList<>(4);
        points.add(new PointF((float) square.upLeft().x, (float) square.upLeft().y));
        points.add(new PointF((float) square.upRight().x, (float) square.upRight().y));
        points.add(new PointF((float) square.downRight().x, (float) square.downRight().y));
        points.add(new PointF((float) square.downLeft().x, (float) square.downLeft().y));
        return points;
    }

    @Override
    public void onInfo(String name, Object value) {
        // Local state is updated before the info listeners run, so they already see the new
        // brightness, square or sizes.
        switch (name) {
            case "$brightness":
                brightnessValid = NumUtil.asFloat(value) >= minBrightness;
                break;
            case "$square":
                // A value that is not a Square keeps the last square.
                if (value instanceof Square) {
                    currentDocSquare = (Square) value;
                }
                break;
            case "$resizeWidth":
                resizeWidth = NumUtil.asFloat(value);
                break;
            case "$contourBorder":
                contourBorder = NumUtil.asInteger(value);
                break;
            case "$fullImage":
                // A value that is not an image keeps the previous full image.
                if (value instanceof AnylineImage) {
                    fullImage = (AnylineImage) value;
                }
                break;
            default:
                break;
        }
        super.onInfo(name, value);
        // State changes run after the info listeners, so a listener of
        // "$documentShapeAndBrightnessValid" still sees PREVIEW.
        switch (name) {
            // Only PREVIEW moves to PICTURE; in any other state a valid shape changes nothing.
            case "$documentShapeAndBrightnessValid":
                // a good document in a steady, bright enough preview: take the picture
                if (scanState == DocumentScanState.PREVIEW && NumUtil.asInteger(value) == 1 && !skipImages
                        && brightnessValid) {
                    scanState = DocumentScanState.PICTURE;
                }
                break;
            case "$takePictureError":
            // Both a failed picture and finished corner detection return to the preview.
            case "$cornerDetectionFinished":
                scanState = DocumentScanState.PREVIEW;
                break;
            default:
                break;
        }
    }

    /**
     * Document listeners hear the result from the view plug-in, with its outline on the screen;
     * the other listeners hear it here.
     */
    @Override
    protected void invokeOnResult(ScanResult<AnylineImage> result) {
        // The engine stops before any listener hears the result, as in the base class.
        if (isCancelOnResult()) {
            stop();
        }
        for (ScanResultListener<ScanResult<AnylineImage>> listener : getScanResultListeners()) {
            // Document listeners are skipped here, so none hears a result twice.
            if (!(listener instanceof DocumentScanResultListener)) {
                listener.onResult(result);
            }
        }
    }

    /** The engine's output is the straightened document. */
    @Override
    protected void onFinishedWithOutput(Object output) {
        // The outline is from the last square reported, which may be from an earlier frame; null
        // when none was reported.
        List<PointF> outline = currentDocSquare == null ? null : pointsFromSquare(currentDocSquare);
        ScanResult<AnylineImage> result = new ScanResult<>(id, outline, currentConfidence,
                currentImage == null ? null : currentImage.clone(), fullImage, (AnylineImage) output);
        // Back to PREVIEW before the listeners run, so a listener sees the scan ready for the next
        // document.
        scanState = DocumentScanState.PREVIEW;
        invokeOnResult(result);
    }
}
