package org.norredex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the script runtime's tab bar widget: the members its bindings call. */
public class TabsBar extends View {

    public TabsBar(Context context) {
        super(context);
    }

    public TabsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether the tap at this position is handled. */
    public boolean onTap(int position) {
        return false;
    }

    public void onSelectedPositionChange(int position, int prevPosition) {
    }
}
