/*
 * Forwards View.OnTouchListener.onTouch to the script runtime and returns the script's answer as
 * the touch-consumed flag.
 */
package com.pelmeria.gen.java.lang;

public class Object_script_37_988652_n implements com.pelmeria.NativeScriptHashCodeProvider, android.view.View.OnTouchListener
{
	public Object_script_37_988652_n()
	{
		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public boolean onTouch(android.view.View view, android.view.MotionEvent event)
	{
		Object[] args = new Object[2];
		args[0] = view;
		args[1] = event;
		// The result is cast to Boolean and auto-unboxed, so the script must return a boolean; a
		// null result would throw NullPointerException here.
		return (Boolean)com.pelmeria.Runtime.callJSMethod(this, "onTouch", boolean.class, args);
	}

	@Override
	public int hashCode__super()
	{
		return super.hashCode();
	}

	@Override
	public boolean equals__super(Object other)
	{
		return super.equals(other);
	}

}
