/*
 * Implements Android's Animator.AnimatorListener by routing each of its six callbacks to the
 * script runtime under the callback's own name. The arguments are the animator and, for the two
 * reverse-aware overloads, the direction flag. The constructor binds the instance to the runtime
 * before the instance is handed out as a listener. The two super-delegating methods expose
 * Object's identity hashCode and equals.
 */
package com.pelmeria.gen.java.lang;

/**
 * Each listener callback is forwarded to a JavaScript method of the same name through
 * com.pelmeria.Runtime. The Java side only packs the arguments into an array.
 */
public class Object_script_37_3297054_n implements com.pelmeria.NativeScriptHashCodeProvider, android.animation.Animator.AnimatorListener
{
	public Object_script_37_3297054_n()
	{
		// Binds this object to the runtime; each callJSMethod call below identifies its target by
		// this same instance.
		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public void onAnimationStart(android.animation.Animator animator)
	{
		Object[] args = new Object[1];
		args[0] = animator;
		com.pelmeria.Runtime.callJSMethod(this, "onAnimationStart", void.class, args);
		return ;
	}

	@Override
	public void onAnimationEnd(android.animation.Animator animator)
	{
		Object[] args = new Object[1];
		args[0] = animator;
		com.pelmeria.Runtime.callJSMethod(this, "onAnimationEnd", void.class, args);
		return ;
	}

	@Override
	public void onAnimationCancel(android.animation.Animator animator)
	{
		Object[] args = new Object[1];
		args[0] = animator;
		com.pelmeria.Runtime.callJSMethod(this, "onAnimationCancel", void.class, args);
		return ;
	}

	@Override
	public void onAnimationRepeat(android.animation.Animator animator)
	{
		Object[] args = new Object[1];
		args[0] = animator;
		com.pelmeria.Runtime.callJSMethod(this, "onAnimationRepeat", void.class, args);
		return ;
	}

	@Override
	public void onAnimationStart(android.animation.Animator animator, boolean isReverse)
	{
		// This shares the JS name onAnimationStart with the one-argument overload, and only the
		// array length differs (two instead of one). isReverse is autoboxed to Boolean.
		Object[] args = new Object[2];
		args[0] = animator;
		args[1] = isReverse;
		com.pelmeria.Runtime.callJSMethod(this, "onAnimationStart", void.class, args);
		return ;
	}

	@Override
	public void onAnimationEnd(android.animation.Animator animator, boolean isReverse)
	{
		Object[] args = new Object[2];
		args[0] = animator;
		args[1] = isReverse;
		com.pelmeria.Runtime.callJSMethod(this, "onAnimationEnd", void.class, args);
		return ;
	}

	@Override
	public int hashCode__super()
	{
		// super here is java.lang.Object, so this is the identity hash code of the instance.
		return super.hashCode();
	}

	@Override
	public boolean equals__super(Object other)
	{
		return super.equals(other);
	}

}
