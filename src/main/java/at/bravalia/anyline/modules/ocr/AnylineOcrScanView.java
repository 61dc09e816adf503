/*
 * A ScanView with only the context-and-attributes constructor, the one used when the view is
 * inflated from layout XML.
 */
package at.bravalia.anyline.modules.ocr;

import android.content.Context;
import android.util.AttributeSet;

import io.anyline.view.ScanView;

/** A scan view for text recognition. */
public class AnylineOcrScanView extends ScanView {

    public AnylineOcrScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
