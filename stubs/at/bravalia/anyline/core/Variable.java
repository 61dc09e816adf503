package at.bravalia.anyline.core;

/** Stand-in for an engine variable: a handle to the engine's object. */
public class Variable {

    private final long swigCPtr;

    /**
     * The ownership flag is ignored here; a SWIG proxy keeps it and frees the engine's object it
     * owns.
     */
    protected Variable(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(Variable obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
