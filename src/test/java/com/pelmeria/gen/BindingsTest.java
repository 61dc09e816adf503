/*
 * Checks that generated binding classes forward Android callbacks to the script object registered
 * for them through Runtime.register. Each test registers a Script subclass before building the
 * binding, calls the binding as the framework would, and then compares the Script's recorded calls
 * and the values the binding returns. The fragment test drives real lifecycles through a
 * FragmentActivity. The BLE tests cover listener interfaces that take null objects and boxed
 * integers. One test checks the __super identity methods against Object's own behaviour.
 */
package com.pelmeria.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.Transition;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;
import com.pelmeria.gen.java.lang.Object_script_37_3297054_n;
import com.pelmeria.gen.jp.co.synonor.comm.ble.TNTBLEManager_TNTBLEManagerListener;
import com.pelmeria.gen.jp.co.synonor.comm.ble.TNTBLEPeripheral_TNTBLEPeripheralListener;
import com.pelmeria.gen.java.lang.Object_script_37_3302675_n;
import com.pelmeria.gen.java.lang.Object_script_37_988652_n;
import com.pelmeria.gen.org.nativescript.widgets.FragmentBase_script_37_2075468_r;
import com.pelmeria.gen.org.nativescript.widgets.FragmentBase_script_37_2227120_r;
import com.pelmeria.gen.org.nativescript.widgets.FragmentBase_script_37_2324372_r;
import com.pelmeria.gen.org.nativescript.widgets.TabsBar_script_37_2328065_n;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.synonor.comm.ble.TNTBLEManager;
import jp.co.synonor.comm.ble.TNTBLEPeripheral;
import jp.co.synonor.comm.ble.TNTMeasurementInformation;
import jp.co.synonor.comm.ble.TNTUserInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norredex.material.TextInputEditText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** What the script side heard, one line a call: name, then the arguments. */
    public static class Script {
        /**
         * One list per call. Arrays.asList keeps null arguments as null entries, and list equality
         * lets tests compare whole call logs.
         */
        public final List<List<Object>> calls = new ArrayList<>();

        void heard(Object... call) {
            calls.add(Arrays.asList(call));
        }
    }

    /**
     * Start and end each come in two overloads, and the binding must route the reverse flag to the
     * two-argument one rather than folding it into the other.
     */
    public static class AnimatorScript extends Script {
        public void onAnimationStart(Animator a) { heard("start", a); }
        public void onAnimationStart(Animator a, Boolean reverse) { heard("start", a, reverse); }
        public void onAnimationEnd(Animator a) { heard("end", a); }
        public void onAnimationEnd(Animator a, Boolean reverse) { heard("end", a, reverse); }
        public void onAnimationCancel(Animator a) { heard("cancel", a); }
        public void onAnimationRepeat(Animator a) { heard("repeat", a); }
    }

    @Test
    public void forwardsAnimatorCallbacks() {
        AnimatorScript script = new AnimatorScript();
        Runtime.register(Object_script_37_3297054_n.class, script);
        Animator.AnimatorListener binding = new Object_script_37_3297054_n();
        Animator animator = ValueAnimator.ofInt(0, 1);
        binding.onAnimationStart(animator);
        // The primitive true arrives boxed as the Boolean parameter.
        binding.onAnimationStart(animator, true);
        binding.onAnimationRepeat(animator);
        binding.onAnimationCancel(animator);
        binding.onAnimationEnd(animator, false);
        binding.onAnimationEnd(animator);
        // The log must match the call order exactly, overloads included.
        assertEquals(Arrays.asList(Arrays.asList("start", animator), Arrays.asList("start", animator, true),
                Arrays.asList("repeat", animator), Arrays.asList("cancel", animator),
                Arrays.asList("end", animator, false), Arrays.asList("end", animator)), script.calls);
    }

    public static class TransitionScript extends Script {
        public void onTransitionStart(Transition t) { heard("start", t); }
        public void onTransitionEnd(Transition t) { heard("end", t); }
        public void onTransitionCancel(Transition t) { heard("cancel", t); }
        public void onTransitionPause(Transition t) { heard("pause", t); }
        public void onTransitionResume(Transition t) { heard("resume", t); }
    }

    @Test
    public void forwardsTransitionCallbacks() {
        TransitionScript script = new TransitionScript();
        Runtime.register(Object_script_37_3302675_n.class, script);
        Transition.TransitionListener binding = new Object_script_37_3302675_n();
        // Null transitions are enough, as only the callback names and their order are compared
        // below.
        binding.onTransitionStart(null);
        binding.onTransitionPause(null);
        binding.onTransitionResume(null);
        binding.onTransitionCancel(null);
        binding.onTransitionEnd(null);
        List<Object> names = new ArrayList<>();
        for (List<Object> call : script.calls) {
            names.add(call.get(0));
        }
        assertEquals(Arrays.asList("start", "pause", "resume", "cancel", "end"), names);
    }

    public static class TouchScript extends Script {
        public boolean onTouch(View view, MotionEvent event) {
            // Records just the view and the event, without a name. The result tells the binding
            // whether the touch was consumed.
            heard(view, event);
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }
    }

    @Test
    public void forwardsTouchesAndReturnsTheScriptsAnswer() {
        TouchScript script = new TouchScript();
        Runtime.register(Object_script_37_988652_n.class, script);
        View.OnTouchListener binding = new Object_script_37_988652_n();
        View view = new View(context);
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state, and
        // only the action differs between the two events.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 2, 0);
        // True for the down event and false for the up event show that the binding passes the
        // script's return value through.
        assertTrue(binding.onTouch(view, down));
        assertFalse(binding.onTouch(view, up));
        assertEquals(Arrays.asList(view, down), script.calls.get(0));
    }

    public static class TabsScript extends Script {
        public boolean onTap(Integer position) {
            heard("tap", position);
            // Refuses only position 2, so the two taps below return true and then false.
            return position != 2;
        }

        public void onSelectedPositionChange(Integer position, Integer previous) {
            heard("selected", position, previous);
        }
    }

    @Test
    public void forwardsTabTapsAndSelection() {
        TabsScript script = new TabsScript();
        Runtime.register(TabsBar_script_37_2328065_n.class, script);
        TabsBar_script_37_2328065_n tabs = new TabsBar_script_37_2328065_n(context, null, 0);
        assertTrue(tabs.onTap(1));
        assertFalse(tabs.onTap(2));
        tabs.onSelectedPositionChange(3, 1);
        // Index 2 because the two taps were logged first.
        assertEquals(Arrays.asList("selected", 3, 1), script.calls.get(2));
    }

    public static class FragmentScript extends Script {
        /**
         * The view that onCreateView hands back, so the test can check where the fragment manager
         * attached it.
         */
        final View view;
        /**
         * Set from the binding instance after registering, and callSuper needs it.
         */
        Fragment fragment;

        FragmentScript(View view) {
            this.view = view;
        }

        /** Calls the binding's base class, as a script's super call does. */
        void callSuper(String name, Object... args) {
            try {
                Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] {Bundle.class};
                MethodHandles.privateLookupIn(fragment.getClass(), MethodHandles.lookup())
                        .findSpecial(Fragment.class, name, MethodType.methodType(void.class, types), fragment.getClass())
                        .bindTo(fragment).invokeWithArguments(args);
            } catch (Throwable e) {
                // Any lookup or invocation failure, including one thrown by the super method,
                // fails the test.
                throw new AssertionError(e);
            }
        }

        public void onCreate(Bundle state) { heard("create", state); callSuper("onCreate", state); }
        /**
         * Does not call super: the fragment's view is the script's own view, and the logged
         * container is the parent the manager passes in.
         */
        public View onCreateView(LayoutInflater inflater, Object container, Bundle state) {
            heard("createView", container);
            return view;
        }
        public void onPause() { heard("pause"); callSuper("onPause"); }
        public void onDestroyView() { heard("destroyView"); callSuper("onDestroyView"); }
    }

    @Test
    public void fragmentManagerShowsEachFragmentBinding() throws Exception {
        // Each of the three fragment bindings gets its own activity, host and script, so their
        // logs do not mix.
        for (Class<?> type : Arrays.asList(FragmentBase_script_37_2075468_r.class,
                FragmentBase_script_37_2227120_r.class, FragmentBase_script_37_2324372_r.class)) {
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
            FrameLayout host = new FrameLayout(controller.get());
            // The host needs an id for the transaction's add to find it.
            host.setId(View.generateViewId());
            controller.get().setContentView(host);
            FragmentScript script = new FragmentScript(new View(context));
            Runtime.register(type, script);
            script.fragment = (Fragment) type.getConstructor().newInstance();
            // commitNow runs the transaction at once, so the view is attached before the next
            // assert.
            controller.get().getSupportFragmentManager().beginTransaction().add(host.getId(), script.fragment).commitNow();
            assertSame(host, script.view.getParent());
            // Tearing the activity down calls pause and destroyView on the fragment. The script
            // defines no onStop, so no stop entry appears.
            controller.pause().stop().destroy();
            // create sees a null state because nothing was saved, and createView sees the host as
            // its container.
            assertEquals(Arrays.asList(Arrays.asList("create", null), Arrays.asList("createView", host),
                    Arrays.asList("pause"), Arrays.asList("destroyView")), script.calls);
        }
    }

    public static class EditScript extends Script {
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            heard(event);
            // Consumes only the back key, so back returns true and enter returns false.
            return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        }
    }

    @Test
    public void textFieldAsksTheScriptBeforeTheImeFromEveryConstructor() {
        EditScript script = new EditScript();
        // Registered against TextInputEditText itself, whose three constructors are each exercised
        // below.
        Runtime.register(TextInputEditText.class, script);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(new TextInputEditText(context).dispatchKeyEventPreIme(back));
        assertFalse(new TextInputEditText(context, null).dispatchKeyEventPreIme(enter));
        assertTrue(new TextInputEditText(context, null, 0).dispatchKeyEventPreIme(back));
        // Three calls show that each of the three constructors forwards, not just the first one
        // built.
        assertEquals(3, script.calls.size());
    }

    @Test
    public void superIdentityIsJavasOwn() {
        // Registered first, as in the other tests, though only Java's own identity methods are
        // called here.
        Runtime.register(Object_script_37_988652_n.class, new TouchScript());
        Object_script_37_988652_n one = new Object_script_37_988652_n();
        NativeScriptHashCodeProvider other = new Object_script_37_988652_n();
        // hashCode__super gives Object's identity hash, not anything the script defines.
        assertEquals(System.identityHashCode(one), one.hashCode__super());
        assertTrue(one.equals__super(one));
        // equals__super compares references, so a second binding of the same class is unequal.
        assertFalse(one.equals__super(other));
        assertNotEquals(one.hashCode__super(), other.hashCode__super());
    }

    /** Hears any callback: its arguments in order, after the method's name. */
    public static class BleScript extends Script {
        public void onTNTBLEManagerStateUpdated(Integer state) { heard("state", state); }
        /**
         * The manager and peripheral are typed Object so the tests can pass null for them, and int
         * arguments arrive boxed as Integer.
         */
        public void onTNTBLEPeripheralConnected(Object m, Object p, Object info) { heard("connected", m, p, info); }
        public void onTNTBLEPeripheralDisconnected(Object m, Object p, Integer reason) { heard("disconnected", m, p, reason); }
        public void onTNTBLEPeripheralConnectionFailed(Object m, Object p, Integer reason) { heard("failed", m, p, reason); }
        public void onTNTBLEPeripheralConnectionIgnored(Object m, Integer reason) { heard("ignored", m, reason); }
        public void onDisconnectionRequested(Object p, Integer result, Integer status) { heard("disconnection", p, result, status); }
        public void onUUIDSaved(Object p, Integer user, Integer result, Integer status) { heard("uuid", p, user, result, status); }
        public void onUserInformationRetrieved(Object p, Object info, Integer result, Integer status) { heard("userRetrieved", p, info, result, status); }
        public void onUserInformationSaved(Object p, Object info, Integer result, Integer status) { heard("userSaved", p, info, result, status); }
        public void onMeasurementFinished(Object p, Integer result, Integer status) { heard("finished", p, result, status); }
        public void onMeasurementCountRetrieved(Object p, Integer count, Integer result, Integer status) { heard("count", p, count, result, status); }
        public void onMeasurementInformationRetrieved(Object p, Integer index, Object info, Integer result, Integer status) { heard("measurement", p, index, info, result, status); }
        public void onRssiUpdated(Object p, Integer rssi) { heard("rssi", p, rssi); }
        public void onRequestFailed(Object p, Integer code) { heard("requestFailed", p, code); }
    }

    @Test
    public void forwardsTheBleManagersCallbacks() {
        BleScript script = new BleScript();
        Runtime.register(TNTBLEManager_TNTBLEManagerListener.class, script);
        TNTBLEManager.TNTBLEManagerListener binding = new TNTBLEManager_TNTBLEManagerListener();
        // Distinct values in each call let the comparison below show that every argument landed in
        // its place.
        binding.onTNTBLEManagerStateUpdated(2);
        binding.onTNTBLEPeripheralConnected(null, null, null);
        binding.onTNTBLEPeripheralDisconnected(null, null, 8);
        binding.onTNTBLEPeripheralConnectionFailed(null, null, 4);
        binding.onTNTBLEPeripheralConnectionIgnored(null, 6);
        assertEquals(Arrays.asList(Arrays.asList("state", 2), Arrays.asList("connected", null, null, null),
                Arrays.asList("disconnected", null, null, 8), Arrays.asList("failed", null, null, 4),
                Arrays.asList("ignored", null, 6)), script.calls);
    }

    @Test
    public void forwardsTheBlePeripheralsAnswers() {
        BleScript script = new BleScript();
        Runtime.register(TNTBLEPeripheral_TNTBLEPeripheralListener.class, script);
        TNTBLEPeripheral.TNTBLEPeripheralListener binding = new TNTBLEPeripheral_TNTBLEPeripheralListener();
        // The same user object goes into both user calls, and list equality checks that it reaches
        // the script in each one.
        TNTUserInformation user = new TNTUserInformation();
        TNTMeasurementInformation measurement = new TNTMeasurementInformation(1);
        // Every peripheral callback here gets a null peripheral. Only the numbers vary, and they
        // are checked by position.
        binding.onDisconnectionRequested(null, 0, 1);
        binding.onUUIDSaved(null, 3, 0, 1);
        binding.onUserInformationRetrieved(null, user, 0, 1);
        binding.onUserInformationSaved(null, user, 0, 2);
        binding.onMeasurementFinished(null, 0, 3);
        binding.onMeasurementCountRetrieved(null, 5, 0, 4);
        binding.onMeasurementInformationRetrieved(null, 2, measurement, 0, 5);
        binding.onRssiUpdated(null, -50);
        binding.onRequestFailed(null, 7);
        assertEquals(Arrays.asList(Arrays.asList("disconnection", null, 0, 1), Arrays.asList("uuid", null, 3, 0, 1),
                Arrays.asList("userRetrieved", null, user, 0, 1), Arrays.asList("userSaved", null, user, 0, 2),
                Arrays.asList("finished", null, 0, 3), Arrays.asList("count", null, 5, 0, 4),
                Arrays.asList("measurement", null, 2, measurement, 0, 5), Arrays.asList("rssi", null, -50),
                Arrays.asList("requestFailed", null, 7)), script.calls);
    }
}
