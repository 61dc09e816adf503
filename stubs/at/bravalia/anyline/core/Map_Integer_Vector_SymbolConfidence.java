package at.bravalia.anyline.core;

/** Stand-in for the engine's per-position symbol confidences: a handle to the engine's object. */
public class Map_Integer_Vector_SymbolConfidence {

    private final long swigCPtr;

    /**
     * The ownership flag is ignored here; a SWIG proxy keeps it and frees the engine's object it
     * owns.
     */
    protected Map_Integer_Vector_SymbolConfidence(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(Map_Integer_Vector_SymbolConfidence obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
