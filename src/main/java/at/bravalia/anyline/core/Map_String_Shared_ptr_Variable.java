/*
 * Presents a native map from String keys to Variable values as a java.util.Map, with every call
 * reaching the native map at swigCPtr. get, put and remove each look the key up with find, compare
 * the result to end, and only then read, overwrite, insert or erase. A value address of 0 from
 * native code becomes a Java null, so an entry with no Variable reads the same as a missing key.
 * The nested Iterator wraps one native position and follows the same ownership and delete rules as
 * the map.
 */
package at.bravalia.anyline.core;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Map_String_Shared_ptr_Variable extends AbstractMap<String, Variable> {
  /**
   * Native map address; it is reset to 0 by delete.
   */
  private transient long swigCPtr;
  /**
   * Decides whether delete frees the native map. The public constructors set it to true.
   */
  protected transient boolean swigCMemOwn;

  protected Map_String_Shared_ptr_Variable(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for a null wrapper, so native calls receive a null address.
   */
  protected static long getCPtr(Map_String_Shared_ptr_Variable obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees an owned native map at collection if delete was not called first.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag before the native delete and zeroing the address after it makes repeat calls
   * no-ops. The lock stops the finalizer and user code from freeing the map twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        anyline_coreJNI.delete_Map_String_Shared_ptr_Variable(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A null or non-String key is answered false without a native lookup.
   */
  public boolean containsKey(Object k) {
    if (!(k instanceof String)) return false;
    String key = (String)k;
    return anyline_coreJNI.Map_String_Shared_ptr_Variable_containsImpl(swigCPtr, this, key);
  }

  public Variable get(Object k) {
    if (!(k instanceof String)) return null;
    Iterator it = findIterator((String)k);
    Iterator end = end();
    // A position different from end means the key exists.
    if (anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
    long cPtr = anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getValue(it.swigCPtr, it);
    // An address of 0 becomes null, so get alone cannot tell a stored empty value from a missing
    // key, but containsKey can.
    return (cPtr == 0) ? null : new Variable(cPtr, true);
    }
    return null;
  }

  public Variable put(String key, Variable value) {
    Iterator it = findIterator(key);
    Iterator end = end();
    if (anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
    long cPtr = anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getValue(it.swigCPtr, it);
    // The old value is captured before setValue replaces it. It is null when the stored value
    // address was 0.
    Variable oldVal = (cPtr == 0) ? null : new Variable(cPtr, true);
      anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_setValue(it.swigCPtr, it, Variable.getCPtr(value), value);
      return oldVal;
    } else {
      // The key is absent, so it is inserted without a second lookup and null is returned.
      anyline_coreJNI.Map_String_Shared_ptr_Variable_putUnchecked(swigCPtr, this, key, Variable.getCPtr(value), value);
      return null;
    }
  }

  public Variable remove(Object k) {
    if (!(k instanceof String)) return null;
    Iterator it = findIterator((String)k);
    Iterator end = end();
    if (anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
    long cPtr = anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getValue(it.swigCPtr, it);
    // The value is read before removeUnchecked erases the entry that the iterator refers to.
    Variable oldVal = (cPtr == 0) ? null : new Variable(cPtr, true);
      anyline_coreJNI.Map_String_Shared_ptr_Variable_removeUnchecked(swigCPtr, this, Iterator.getCPtr(it), it);
      return oldVal;
    } else {
      return null;
    }
  }

  public Set<Map.Entry<String, Variable>> entrySet() {
    Set set = new HashSet();
    // Walks the whole native map on every call and collects one entry per position.
    Iterator it = new Iterator(anyline_coreJNI.Map_String_Shared_ptr_Variable_begin(swigCPtr, this), true);
    Iterator end = end();
    while(anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      // Each entry holds its own position, so its accessors see and change the current native
      // value.
      final Iterator current = it;
      set.add(new Entry() {
        Iterator iterator = current;

        // Returns the prior value, or null for address 0, after writing the new one through to the
        // native entry.
        public final Object setValue(Object value) {
          Variable v = (Variable)value;
          long cPtr = anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getValue(iterator.swigCPtr, iterator);
          Variable oldVal = (cPtr == 0) ? null : new Variable(cPtr, true);
          anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_setValue(iterator.swigCPtr, iterator, Variable.getCPtr(v), v);
          return oldVal;
        }

        public final Object getValue() {
          long cPtr = anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getValue(iterator.swigCPtr, iterator);
          return (cPtr == 0) ? null : new Variable(cPtr, true);
        }

        public final Object getKey() {
          return anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getKey(iterator.swigCPtr, iterator);
        }
      });
      // A fresh Iterator is created for the next position, leaving the one held by the entry
      // untouched. The loop stops when isNot against end turns false.
      it = new Iterator(anyline_coreJNI.Map_String_Shared_ptr_Variable_Iterator_getNextUnchecked(it.swigCPtr, it), true);
    }
    return set;
  }

  public Map_String_Shared_ptr_Variable() {
    this(anyline_coreJNI.new_Map_String_Shared_ptr_Variable__SWIG_0(), true);
  }

  /**
   * Native copy of other; a null other sends address 0.
   */
  public Map_String_Shared_ptr_Variable(Map_String_Shared_ptr_Variable other) {
    this(anyline_coreJNI.new_Map_String_Shared_ptr_Variable__SWIG_1(Map_String_Shared_ptr_Variable.getCPtr(other), other), true);
  }

  public boolean isEmpty() {
    return anyline_coreJNI.Map_String_Shared_ptr_Variable_isEmpty(swigCPtr, this);
  }

  public void clear() {
    anyline_coreJNI.Map_String_Shared_ptr_Variable_clear(swigCPtr, this);
  }

  private Iterator findIterator(String key) {
    return new Iterator(anyline_coreJNI.Map_String_Shared_ptr_Variable_find(swigCPtr, this, key), true);
  }

  /**
   * Each call makes a new end position that this wrapper owns and later frees.
   */
  private Iterator end() {
    return new Iterator(anyline_coreJNI.Map_String_Shared_ptr_Variable_end(swigCPtr, this), true);
  }
  public int size() {
    return anyline_coreJNI.Map_String_Shared_ptr_Variable_sizeImpl(swigCPtr, this);
  }

  /**
   * Wraps one native map position. The map's methods pass it to isNot, getKey, getValue, setValue
   * and removeUnchecked.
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
          anyline_coreJNI.delete_Map_String_Shared_ptr_Variable_Iterator(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

  }

}
