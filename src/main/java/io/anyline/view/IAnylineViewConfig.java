package io.anyline.view;

import android.content.Context;

import org.json.JSONObject;

/** A view configuration read from a JSON config. */
public interface IAnylineViewConfig {

    /**
     * The implementations shown keep their defaults when given a null object.
     */
    void init(Context context, JSONObject jsonObject);
}
