/*
 * Presents a native map from String keys to String values as a java.util.Map backed by the map at
 * swigCPtr. Values cross the native boundary as plain Java Strings, so no value wrapper objects or
 * value ownership are involved. Lookups, updates and removals all find the key first and test the
 * result against an end iterator. The nested Iterator wraps a native position and frees it through
 * the same delete pattern as the map.
 */
package at.bravalia.anyline.core;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Map_String_String extends AbstractMap<String, String> {
  /**
   * Native map address, which delete resets to 0.
   */
  private transient long swigCPtr;
  /**
   * When true, delete frees the native map. Both public constructors set it.
   */
  protected transient boolean swigCMemOwn;

  protected Map_String_String(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields address 0.
   */
  protected static long getCPtr(Map_String_String obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Releases an owned native map during garbage collection.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Drops ownership before freeing and zeroes the address afterward, so later calls skip both
   * steps. synchronized guards against concurrent release.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        anyline_coreJNI.delete_Map_String_String(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Keys that are not Strings, and null, give false without a native call.
   */
  public boolean containsKey(Object k) {
    if (!(k instanceof String)) return false;
    String key = (String)k;
    return anyline_coreJNI.Map_String_String_containsImpl(swigCPtr, this, key);
  }

  public String get(Object k) {
    if (!(k instanceof String)) return null;
    Iterator it = findIterator((String)k);
    Iterator end = end();
    // A found key is one whose find position differs from end. A missing key, or a non-String key,
    // gives null.
    if (anyline_coreJNI.Map_String_String_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end))
      return anyline_coreJNI.Map_String_String_Iterator_getValue(it.swigCPtr, it);
    return null;
  }

  public String put(String key, String value) {
    Iterator it = findIterator(key);
    Iterator end = end();
    if (anyline_coreJNI.Map_String_String_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      // The previous string is fetched before setValue so it can be returned.
      String oldVal = anyline_coreJNI.Map_String_String_Iterator_getValue(it.swigCPtr, it);
      anyline_coreJNI.Map_String_String_Iterator_setValue(it.swigCPtr, it, value);
      return oldVal;
    } else {
      // Absent key: the value is inserted without re-checking and null is returned.
      anyline_coreJNI.Map_String_String_putUnchecked(swigCPtr, this, key, value);
      return null;
    }
  }

  public String remove(Object k) {
    if (!(k instanceof String)) return null;
    Iterator it = findIterator((String)k);
    Iterator end = end();
    if (anyline_coreJNI.Map_String_String_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      // The value is read first, because removeUnchecked erases the entry at this position.
      String oldVal = anyline_coreJNI.Map_String_String_Iterator_getValue(it.swigCPtr, it);
      anyline_coreJNI.Map_String_String_removeUnchecked(swigCPtr, this, Iterator.getCPtr(it), it);
      return oldVal;
    } else {
      return null;
    }
  }

  /**
   * Rebuilds the whole set from the native map each time it is called.
   */
  public Set<Map.Entry<String, String>> entrySet() {
    Set set = new HashSet();
    Iterator it = new Iterator(anyline_coreJNI.Map_String_String_begin(swigCPtr, this), true);
    Iterator end = end();
    while(anyline_coreJNI.Map_String_String_Iterator_isNot(it.swigCPtr, it, Iterator.getCPtr(end), end)) {
      // The entry keeps this position, so later reads and setValue calls go to the native entry.
      final Iterator current = it;
      set.add(new Entry() {
        Iterator iterator = current;

        // Stores the new string in the native entry and returns the one it replaced.
        public final Object setValue(Object value) {
          String v = (String)value;
          String oldVal = anyline_coreJNI.Map_String_String_Iterator_getValue(iterator.swigCPtr, iterator);
          anyline_coreJNI.Map_String_String_Iterator_setValue(iterator.swigCPtr, iterator, v);
          return oldVal;
        }

        public final Object getValue() {
          return anyline_coreJNI.Map_String_String_Iterator_getValue(iterator.swigCPtr, iterator);
        }

        public final Object getKey() {
          return anyline_coreJNI.Map_String_String_Iterator_getKey(iterator.swigCPtr, iterator);
        }
      });
      // Each step takes a new Iterator for the next position, so earlier entries keep theirs. The
      // loop ends when the position equals end.
      it = new Iterator(anyline_coreJNI.Map_String_String_Iterator_getNextUnchecked(it.swigCPtr, it), true);
    }
    return set;
  }

  public Map_String_String() {
    this(anyline_coreJNI.new_Map_String_String__SWIG_0(), true);
  }

  /**
   * Copies other natively; a null other passes address 0.
   */
  public Map_String_String(Map_String_String other) {
    this(anyline_coreJNI.new_Map_String_String__SWIG_1(Map_String_String.getCPtr(other), other), true);
  }

  public boolean isEmpty() {
    return anyline_coreJNI.Map_String_String_isEmpty(swigCPtr, this);
  }

  public void clear() {
    anyline_coreJNI.Map_String_String_clear(swigCPtr, this);
  }

  /**
   * Returns an owned position for key, or a position equal to end when the key is absent.
   */
  private Iterator findIterator(String key) {
    return new Iterator(anyline_coreJNI.Map_String_String_find(swigCPtr, this, key), true);
  }

  private Iterator end() {
    return new Iterator(anyline_coreJNI.Map_String_String_end(swigCPtr, this), true);
  }
  public int size() {
    return anyline_coreJNI.Map_String_String_sizeImpl(swigCPtr, this);
  }

  /**
   * Handle on one native position, freed by delete or finalize when owned.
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
          anyline_coreJNI.delete_Map_String_String_Iterator(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

  }

}
