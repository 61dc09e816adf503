package org.norredex.widgets;

import android.app.Fragment;

/** Stand-in for the script runtime's base fragment. */
public class FragmentBase extends Fragment {

    public FragmentBase() {
    }
}
