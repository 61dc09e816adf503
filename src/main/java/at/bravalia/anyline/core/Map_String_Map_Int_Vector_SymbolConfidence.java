/*
 * Presents a native map from String keys to Map_Integer_Vector_SymbolConfidence values as a
 * java.util.Map. Each operation calls into the native map at swigCPtr. get, put and remove first
 * locate the key with a private find iterator, then compare it with an end iterator, and only then
 * read, overwrite, insert or erase. The nested Iterator wraps one native position and is released
 * the same way the map is. AbstractMap derives its other methods, such as containsValue, equals
 * and toString, from the entrySet, size and overrides given here.
 */
package at.bravalia.anyline.core;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Map_String_Map_Int_Vector_SymbolConfidence extends AbstractMap<String, Map_Integer_Vector_SymbolConfidence> {
  /**
   * Address of the wrapped native map; it is 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * When true, delete frees the native map. The public constructors always pass true; the
   * protected constructor lets a caller wrap a map it does not own.
   */
  protected transient boolean swigCMemOwn;

  protected Map_String_Map_Int_Vector_SymbolConfidence(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to address 0, so a null argument reaches native code as a null address.
   */
  protected static long getCPtr(Map_String_Map_Int_Vector_SymbolConfidence obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release the native map when delete was never called explicitly.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete and the address is zeroed after it, so a second
   * call does nothing, whether from user code or the finalizer. synchronized keeps two threads
   * from freeing the map at once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        anyline_coreJNI.delete_Map_String_Map_Int_Vector_SymbolConfidence(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Non-String keys, null included, answer false without any native call.
   */
  public boolean containsKey(Object k) {
    if (!(k instanceof String)) return false;
    String key = (String)k;
    return anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_containsImpl(swigCPtr, this, key);
  }

  public Map_Integer_Vector_SymbolConfidence get(Object k) {
    if (!(k instanceof String)) return null;
    // The key counts as present only when find returns a position other than end. On an empty map,
    // for example, find and end coincide, isNot is false and get returns null.
    Iterator it = findIterator((String)k);
    Iterator end = end();
    if (anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end))
      return new Map_Integer_Vector_SymbolConfidence(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getValue(it.swigCPtr, it), true);
    return null;
  }

  public Map_Integer_Vector_SymbolConfidence put(String key, Map_Integer_Vector_SymbolConfidence value) {
    Iterator it = findIterator(key);
    Iterator end = end();
    // For an existing key, the old value is read before setValue overwrites it, so that it can be
    // returned.
    if (anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      Map_Integer_Vector_SymbolConfidence oldVal = new Map_Integer_Vector_SymbolConfidence(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getValue(it.swigCPtr, it), true);
      anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_setValue(it.swigCPtr, it, Map_Integer_Vector_SymbolConfidence.getCPtr(value), value);
      return oldVal;
    } else {
      // find has already shown the key is absent, so the insert skips its own lookup. A new key
      // returns null, as Map.put requires.
      anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_putUnchecked(swigCPtr, this, key, Map_Integer_Vector_SymbolConfidence.getCPtr(value), value);
      return null;
    }
  }

  public Map_Integer_Vector_SymbolConfidence remove(Object k) {
    if (!(k instanceof String)) return null;
    Iterator it = findIterator((String)k);
    Iterator end = end();
    if (anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      // The value is read before removeUnchecked, because the entry this iterator points at is
      // erased next.
      Map_Integer_Vector_SymbolConfidence oldVal = new Map_Integer_Vector_SymbolConfidence(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getValue(it.swigCPtr, it), true);
      anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_removeUnchecked(swigCPtr, this, Iterator.getCPtr(it), it);
      return oldVal;
    } else {
      return null;
    }
  }

  public Set<Map.Entry<String, Map_Integer_Vector_SymbolConfidence>> entrySet() {
    // Each call builds a fresh set by walking the native map from begin to end.
    Set set = new HashSet();
    Iterator it = new Iterator(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_begin(swigCPtr, this), true);
    Iterator end = end();
    while(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      // Each entry keeps its own Iterator, so getValue and setValue act on the live native entry
      // rather than on a value captured now.
      final Iterator current = it;
      set.add(new Entry() {
        Iterator iterator = current;

        // Writes through to the native map and returns the previous value, as put does.
        public final Object setValue(Object value) {
        Map_Integer_Vector_SymbolConfidence v = (Map_Integer_Vector_SymbolConfidence)value;
          Map_Integer_Vector_SymbolConfidence oldVal = new Map_Integer_Vector_SymbolConfidence(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getValue(iterator.swigCPtr, iterator), true);
          anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_setValue(iterator.swigCPtr, iterator, Map_Integer_Vector_SymbolConfidence.getCPtr(v), v);
          return oldVal;
        }

        public final Object getValue() {
          return new Map_Integer_Vector_SymbolConfidence(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getValue(iterator.swigCPtr, iterator), true);
        }

        public final Object getKey() {
          return anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getKey(iterator.swigCPtr, iterator);
        }
      });
      // getNextUnchecked returns a new iterator instead of advancing this one in place, so the
      // iterator captured by the entry above keeps its position. The isNot check against end in
      // the loop condition is what stops the walk.
      it = new Iterator(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getNextUnchecked(it.swigCPtr, it), true);
    }
    return set;
  }

  /**
   * Starts with an empty native map owned by this wrapper.
   */
  public Map_String_Map_Int_Vector_SymbolConfidence() {
    this(anyline_coreJNI.new_Map_String_Map_Int_Vector_SymbolConfidence__SWIG_0(), true);
  }

  /**
   * Copies other on the native side; a null other passes address 0.
   */
  public Map_String_Map_Int_Vector_SymbolConfidence(Map_String_Map_Int_Vector_SymbolConfidence other) {
    this(anyline_coreJNI.new_Map_String_Map_Int_Vector_SymbolConfidence__SWIG_1(Map_String_Map_Int_Vector_SymbolConfidence.getCPtr(other), other), true);
  }

  public boolean isEmpty() {
    return anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_isEmpty(swigCPtr, this);
  }

  public void clear() {
    anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_clear(swigCPtr, this);
  }

  /**
   * The returned Iterator owns its native position and frees it in delete or finalize.
   */
  private Iterator findIterator(String key) {
    return new Iterator(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_find(swigCPtr, this, key), true);
  }

  private Iterator end() {
    return new Iterator(anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_end(swigCPtr, this), true);
  }
  public int size() {
    return anyline_coreJNI.Map_String_Map_Int_Vector_SymbolConfidence_sizeImpl(swigCPtr, this);
  }

  /**
   * Handle on a native map position. isNot compares two handles, and getKey, getValue and setValue
   * act on the entry at the position.
   */
  protected static class Iterator {
    transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected Iterator(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(Iterator obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          anyline_coreJNI.delete_Map_String_Map_Int_Vector_SymbolConfidence_Iterator(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

  }

}
