package io.anyline.plugin.document;

import android.graphics.PointF;

import java.util.List;

/** What a document plug-in asks of the view that shows it. */
public interface DocumentNotifierListener {

    /** The camera is needed again (after a picture, or to scan on). */
    void notifyCamera();

    /** Draws the outline of the document found in the preview. */
    void notifyDrawDocumentFeedback(List<PointF> documentOutline);
}
