package io.anyline.plugin.document;

import android.graphics.PointF;

import at.bravalia.anyline.models.AnylineImage;

import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;

import java.util.List;

/** Hears each step of a document scan, besides its result. */
public interface DocumentScanResultListener extends ScanResultListener<ScanResult<AnylineImage>> {

    /** A document outline in the preview, on the view; true when the listener draws it itself. */
    boolean onDocumentOutlineDetected(List<PointF> outline, boolean documentShapeAndBrightnessValid);

    /**
     * The preview frame once the engine has processed it.
     */
    void onPreviewProcessingSuccess(AnylineImage preview);

    void onPreviewProcessingFailure(DocumentScanViewPlugin.DocumentError error);

    void onPictureProcessingFailure(DocumentScanViewPlugin.DocumentError error);

    void onTakePictureSuccess();

    void onTakePictureError(Throwable error);

    /**
     * The picture straightened along the outline given to transformPicture.
     */
    void onPictureTransformed(AnylineImage transformed);

    void onPictureTransformError(DocumentScanViewPlugin.DocumentError error);

    /**
     * The corners found on the full picture after triggerPictureCornerDetection.
     */
    void onPictureCornersDetected(AnylineImage fullImage, List<PointF> corners);
}
