/*
 * Subclasses the Material TextInputEditText so that key events reaching the view before the input
 * method are handled by a JavaScript implementation. Each constructor registers the new instance
 * with the runtime, and the key override forwards its event through the runtime.
 */
package org.norredex.material;

import com.pelmeria.JavaScriptImplementation;

@JavaScriptImplementation(javaScriptFile = "./_embedded_script_.js")
public class TextInputEditText extends com.google.android.material.textfield.TextInputEditText implements com.pelmeria.NativeScriptHashCodeProvider {
	public TextInputEditText(android.content.Context context) {
		super(context);
		// Registration follows super(...), so the runtime receives a fully built view; the other
		// two constructors repeat this step.
		com.pelmeria.Runtime.initInstance(this);
	}

	public TextInputEditText(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		com.pelmeria.Runtime.initInstance(this);
	}

	public TextInputEditText(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		com.pelmeria.Runtime.initInstance(this);
	}

	// Handled by the JavaScript implementation.
	@Override
	public boolean dispatchKeyEventPreIme(android.view.KeyEvent event) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = event;
		// The event travels as the one argument in the array. The Boolean result is unboxed to
		// boolean, so a null return would throw NullPointerException.
		return (java.lang.Boolean)com.pelmeria.Runtime.callJSMethod(this, "dispatchKeyEventPreIme", boolean.class, args);
	}

	@Override
	public int hashCode__super() {
		// Exposes the inherited hashCode under the separate name that the provider interface
		// declares.
		return super.hashCode();
	}

	@Override
	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
