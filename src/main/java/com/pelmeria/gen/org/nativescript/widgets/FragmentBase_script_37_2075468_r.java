/*
 * Subclasses the widgets FragmentBase and hands its onCreate, onCreateView, onPause and
 * onDestroyView lifecycle callbacks to same-named script methods via com.pelmeria.Runtime. The
 * no-argument constructor runs the FragmentBase constructor and then registers the instance with
 * the runtime.
 */
package com.pelmeria.gen.org.nativescript.widgets;

public class FragmentBase_script_37_2075468_r extends org.nativescript.widgets.FragmentBase implements com.pelmeria.NativeScriptHashCodeProvider
{
	public FragmentBase_script_37_2075468_r()
	{
		super();

		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		Object[] args = new Object[1];
		args[0] = savedInstanceState;
		com.pelmeria.Runtime.callJSMethod(this, "onCreate", void.class, args);
		return ;
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		Object[] args = new Object[3];
		args[0] = inflater;
		args[1] = container;
		args[2] = savedInstanceState;
		// The script's return value is cast to View. A null result passes through the cast as
		// null, and any other type would throw ClassCastException.
		return (android.view.View)com.pelmeria.Runtime.callJSMethod(this, "onCreateView", android.view.View.class, args);
	}

	@Override
	public void onPause()
	{
		// A zero-length array is passed rather than null, so the runtime gets an array even when
		// there are no arguments.
		Object[] args = new Object[0];
		com.pelmeria.Runtime.callJSMethod(this, "onPause", void.class, args);
		return ;
	}

	@Override
	public void onDestroyView()
	{
		Object[] args = new Object[0];
		com.pelmeria.Runtime.callJSMethod(this, "onDestroyView", void.class, args);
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
		return super.equals(other);
	}

}
