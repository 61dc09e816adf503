package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the material library's text field, which needs its own compiled resources and
 * theme that this build can't give it: a plain EditText.
 */
public class TextInputEditText extends EditText {

    /**
     * Unlike the material class, getHint here never returns the hint of an enclosing
     * TextInputLayout.
     */
    public TextInputEditText(Context context) {
        super(context);
    }

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
