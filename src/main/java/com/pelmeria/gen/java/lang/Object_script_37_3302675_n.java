/*
 * Adapts the AndroidX Transition.TransitionListener to the script runtime. Each of the five
 * transition callbacks packs its Transition into a one-element array and passes it to
 * com.pelmeria.Runtime.callJSMethod, together with the callback name and a void return type. The
 * constructor registers the instance with the runtime first. The super-delegating pair returns
 * Object's identity-based hashCode and equals.
 */
package com.pelmeria.gen.java.lang;

public class Object_script_37_3302675_n implements com.pelmeria.NativeScriptHashCodeProvider, androidx.transition.Transition.TransitionListener
{
	public Object_script_37_3302675_n()
	{
		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public void onTransitionStart(androidx.transition.Transition transition)
	{
		Object[] args = new Object[1];
		args[0] = transition;
		// void.class tells the runtime that no result is expected, and the call's return value is
		// discarded.
		com.pelmeria.Runtime.callJSMethod(this, "onTransitionStart", void.class, args);
		return ;
	}

	@Override
	public void onTransitionEnd(androidx.transition.Transition transition)
	{
		Object[] args = new Object[1];
		args[0] = transition;
		com.pelmeria.Runtime.callJSMethod(this, "onTransitionEnd", void.class, args);
		return ;
	}

	@Override
	public void onTransitionCancel(androidx.transition.Transition transition)
	{
		Object[] args = new Object[1];
		args[0] = transition;
		com.pelmeria.Runtime.callJSMethod(this, "onTransitionCancel", void.class, args);
		return ;
	}

	@Override
	public void onTransitionPause(androidx.transition.Transition transition)
	{
		Object[] args = new Object[1];
		args[0] = transition;
		com.pelmeria.Runtime.callJSMethod(this, "onTransitionPause", void.class, args);
		return ;
	}

	@Override
	public void onTransitionResume(androidx.transition.Transition transition)
	{
		Object[] args = new Object[1];
		args[0] = transition;
		com.pelmeria.Runtime.callJSMethod(this, "onTransitionResume", void.class, args);
		return ;
	}

	@Override
	public int hashCode__super()
	{
		return super.hashCode();
	}

	@Override
	public boolean equals__super(Object other)
	{
		// This is reference equality from java.lang.Object: it is true only when other is this
		// same instance.
		return super.equals(other);
	}

}
