package com.pelmeria;

/** Stand-in for the script runtime's interface: the Java identity of a bound instance. */
public interface NativeScriptHashCodeProvider {

    int hashCode__super();

    boolean equals__super(Object other);
}
