package com.pelmeria.gen;

import com.pelmeria.Runtime;
import com.pelmeria.gen.org.nativescript.widgets.TabsBar_script_37_2328065_n;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the runtime's part for one binding: registers a script side for the tab bar, creates the
 * binding, fires its callbacks and prints what the script side received and returned.
 * Run with: mvn -q test -Dtest=BindingsExample
 */
@RunWith(RobolectricTestRunner.class)
public class BindingsExample {

    /** The script side of the tab bar: allows taps on every tab but the last. */
    public static class TabsScript {
        public boolean onTap(Integer position) {
            System.out.println("script: onTap(" + position + ")");
            // True for positions 0 and 1, false from 2 on, so onTap(1) prints true and onTap(2)
            // prints false.
            return position < 2;
        }

        public void onSelectedPositionChange(Integer position, Integer previous) {
            System.out.println("script: onSelectedPositionChange(" + position + ", " + previous + ")");
        }
    }

    @Test
    public void tapTabs() {
        // Registered first, so the binding created on the next line has a script side to call.
        Runtime.register(TabsBar_script_37_2328065_n.class, new TabsScript());
        TabsBar_script_37_2328065_n tabs =
                new TabsBar_script_37_2328065_n(RuntimeEnvironment.getApplication());
        System.out.println("binding: onTap(1) returned " + tabs.onTap(1));
        System.out.println("binding: onTap(2) returned " + tabs.onTap(2));
        // Returns nothing; only the script side prints.
        tabs.onSelectedPositionChange(1, 0);
    }
}
