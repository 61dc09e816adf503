/*
 * Subclasses the widgets TabsBar so that tab taps and selection changes are handled by script
 * methods of the same name. All three constructors mirror TabsBar's: each runs the superclass
 * constructor first and then registers the instance with the runtime.
 */
package com.pelmeria.gen.org.nativescript.widgets;

public class TabsBar_script_37_2328065_n extends org.nativescript.widgets.TabsBar implements com.pelmeria.NativeScriptHashCodeProvider
{
	public TabsBar_script_37_2328065_n(android.content.Context context)
	{
		super(context);

		com.pelmeria.Runtime.initInstance(this);
	}

	public TabsBar_script_37_2328065_n(android.content.Context context, android.util.AttributeSet attrs)
	{
		super(context, attrs);

		com.pelmeria.Runtime.initInstance(this);
	}

	public TabsBar_script_37_2328065_n(android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		com.pelmeria.Runtime.initInstance(this);
	}

	@Override
	public boolean onTap(int position)
	{
		Object[] args = new Object[1];
		args[0] = position;
		// The Boolean from the script is unboxed into the return value, so a null result would
		// throw NullPointerException.
		return (Boolean)com.pelmeria.Runtime.callJSMethod(this, "onTap", boolean.class, args);
	}

	@Override
	public void onSelectedPositionChange(int position, int prevPosition)
	{
		Object[] args = new Object[2];
		// Both positions are boxed to Integer, with the new position first and the previous one
		// second.
		args[0] = position;
		args[1] = prevPosition;
		com.pelmeria.Runtime.callJSMethod(this, "onSelectedPositionChange", void.class, args);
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
