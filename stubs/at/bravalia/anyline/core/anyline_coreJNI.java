/*
 * Unlike a native std::map, whose iterators dangle once their map is deleted, an iterator here
 * holds its TreeMap itself, so it still reads and writes that map after the map's handle is
 * deleted; an unknown or deleted handle fails with NullPointerException here.
 */
package at.bravalia.anyline.core;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine's JNI entry points (the engine itself can't run here), with the
 * members the engine's map classes call. Each map is an ordered Java map behind a long handle;
 * an iterator handle names a map and a key, or the map's end. Values that are engine objects
 * (variables, symbol confidences) are kept as their handles.
 */
public final class anyline_coreJNI {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, TreeMap<String, Object>> maps = new ConcurrentHashMap<>();
    private static final Map<Long, Position> iterators = new ConcurrentHashMap<>();

    /** An iterator: its map and its key, null at the end. */
    private static final class Position {
        final TreeMap<String, Object> map;
        final String key;

        Position(TreeMap<String, Object> map, String key) {
            this.map = map;
            this.key = key;
        }
    }

    private anyline_coreJNI() {
    }

    private static long newMap(TreeMap<String, Object> contents) {
        long handle = nextHandle.getAndIncrement();
        maps.put(handle, contents);
        return handle;
    }

    private static long copyMap(long other) {
        return newMap(new TreeMap<>(maps.get(other)));
    }

    private static long iterator(TreeMap<String, Object> map, String key) {
        long handle = nextHandle.getAndIncrement();
        iterators.put(handle, new Position(map, key));
        return handle;
    }

    private static long find(long map, String key) {
        TreeMap<String, Object> contents = maps.get(map);
        return iterator(contents, contents.containsKey(key) ? key : null);
    }

    private static long begin(long map) {
        TreeMap<String, Object> contents = maps.get(map);
        return iterator(contents, contents.isEmpty() ? null : contents.firstKey());
    }

    private static long next(long it) {
        Position position = iterators.get(it);
        // Stepping on from the end iterator calls higherKey(null), which throws
        // NullPointerException here, where std::map leaves incrementing end() undefined and makes
        // no check.
        return iterator(position.map, position.map.higherKey(position.key));
    }

    private static boolean isNot(long it, long end) {
        Position a = iterators.get(it);
        Position b = iterators.get(end);
        return a.map != b.map || (a.key == null ? b.key != null : !a.key.equals(b.key));
    }

    private static Object value(long it) {
        Position position = iterators.get(it);
        return position.map.get(position.key);
    }

    private static void setValue(long it, Object value) {
        Position position = iterators.get(it);
        // Writing through the end iterator puts a null key, which TreeMap rejects with
        // NullPointerException; value and remove fail the same way at the end, where std::map
        // makes no check.
        position.map.put(position.key, value);
    }

    private static void remove(long it) {
        Position position = iterators.get(it);
        position.map.remove(position.key);
    }

    // ---- Map_String_String

    public static long new_Map_String_String__SWIG_0() {
        return newMap(new TreeMap<>());
    }

    public static long new_Map_String_String__SWIG_1(long other, Map_String_String otherObject) {
        return copyMap(other);
    }

    public static void delete_Map_String_String(long map) {
        maps.remove(map);
    }

    public static void delete_Map_String_String_Iterator(long it) {
        iterators.remove(it);
    }

    public static boolean Map_String_String_containsImpl(long map, Map_String_String mapObject, String key) {
        return maps.get(map).containsKey(key);
    }

    public static long Map_String_String_find(long map, Map_String_String mapObject, String key) {
        return find(map, key);
    }

    public static long Map_String_String_begin(long map, Map_String_String mapObject) {
        return begin(map);
    }

    public static long Map_String_String_end(long map, Map_String_String mapObject) {
        return iterator(maps.get(map), null);
    }

    public static boolean Map_String_String_Iterator_isNot(long it, Map_String_String.Iterator itObject, long end, Map_String_String.Iterator endObject) {
        return isNot(it, end);
    }

    public static long Map_String_String_Iterator_getNextUnchecked(long it, Map_String_String.Iterator itObject) {
        return next(it);
    }

    public static String Map_String_String_Iterator_getKey(long it, Map_String_String.Iterator itObject) {
        return iterators.get(it).key;
    }

    public static String Map_String_String_Iterator_getValue(long it, Map_String_String.Iterator itObject) {
        return (String) value(it);
    }

    public static void Map_String_String_Iterator_setValue(long it, Map_String_String.Iterator itObject, String value) {
        setValue(it, value);
    }

    public static void Map_String_String_putUnchecked(long map, Map_String_String mapObject, String key, String value) {
        maps.get(map).put(key, value);
    }

    public static void Map_String_String_removeUnchecked(long map, Map_String_String mapObject, long it, Map_String_String.Iterator itObject) {
        remove(it);
    }

    public static boolean Map_String_String_isEmpty(long map, Map_String_String mapObject) {
        return maps.get(map).isEmpty();
    }

    public static void Map_String_String_clear(long map, Map_String_String mapObject) {
        maps.get(map).clear();
    }

    public static int Map_String_String_sizeImpl(long map, Map_String_String mapObject) {
        return maps.get(map).size();
    }

    // ---- Map_String_Shared_ptr_Variable

    public static long new_Map_String_Shared_ptr_Variable__SWIG_0() {
        return newMap(new TreeMap<>());
    }

    public static long new_Map_String_Shared_ptr_Variable__SWIG_1(long other, Map_String_Shared_ptr_Variable otherObject) {
        return copyMap(other);
    }

    public static void delete_Map_String_Shared_ptr_Variable(long map) {
        maps.remove(map);
    }

    public static void delete_Map_String_Shared_ptr_Variable_Iterator(long it) {
        iterators.remove(it);
    }

    public static boolean Map_String_Shared_ptr_Variable_containsImpl(long map, Map_String_Shared_ptr_Variable mapObject, String key) {
        return maps.get(map).containsKey(key);
    }

    public static long Map_String_Shared_ptr_Variable_find(long map, Map_String_Shared_ptr_Variable mapObject, String key) {
        return find(map, key);
    }

    public static long Map_String_Shared_ptr_Variable_begin(long map, Map_String_Shared_ptr_Variable mapObject) {
        return begin(map);
    }

    public static long Map_String_Shared_ptr_Variable_end(long map, Map_String_Shared_ptr_Variable mapObject) {
        return iterator(maps.get(map), null);
    }

    public static boolean Map_String_Shared_ptr_Variable_Iterator_isNot(long it, Map_String_Shared_ptr_Variable.Iterator itObject, long end, Map_String_Shared_ptr_Variable.Iterator endObject) {
        return isNot(it, end);
    }

    public static long Map_String_Shared_ptr_Variable_Iterator_getNextUnchecked(long it, Map_String_Shared_ptr_Variable.Iterator itObject) {
        return next(it);
    }

    public static String Map_String_Shared_ptr_Variable_Iterator_getKey(long it, Map_String_Shared_ptr_Variable.Iterator itObject) {
        return iterators.get(it).key;
    }

    public static long Map_String_Shared_ptr_Variable_Iterator_getValue(long it, Map_String_Shared_ptr_Variable.Iterator itObject) {
        return (Long) value(it);
    }

    public static void Map_String_Shared_ptr_Variable_Iterator_setValue(long it, Map_String_Shared_ptr_Variable.Iterator itObject, long value, Variable valueObject) {
        setValue(it, value);
    }

    public static void Map_String_Shared_ptr_Variable_putUnchecked(long map, Map_String_Shared_ptr_Variable mapObject, String key, long value, Variable valueObject) {
        // The Variable's handle is kept as it is, so this map holds no share of the Variable,
        // whereas the native map keeps its own shared_ptr to it.
        maps.get(map).put(key, value);
    }

    public static void Map_String_Shared_ptr_Variable_removeUnchecked(long map, Map_String_Shared_ptr_Variable mapObject, long it, Map_String_Shared_ptr_Variable.Iterator itObject) {
        remove(it);
    }

    public static boolean Map_String_Shared_ptr_Variable_isEmpty(long map, Map_String_Shared_ptr_Variable mapObject) {
        return maps.get(map).isEmpty();
    }

    public static void Map_String_Shared_ptr_Variable_clear(long map, Map_String_Shared_ptr_Variable mapObject) {
        maps.get(map).clear();
    }

    public static int Map_String_Shared_ptr_Variable_sizeImpl(long map, Map_String_Shared_ptr_Variable mapObject) {
        return maps.get(map).size();
    }

    // ---- Map_String_Map_Int_Vector_SymbolConfidence

    public static long new_Map_String_Map_Int_Vector_SymbolConfidence__SWIG_0() {
        return newMap(new TreeMap<>());
    }

    public static long new_Map_String_Map_Int_Vector_SymbolConfidence__SWIG_1(long other, Map_String_Map_Int_Vector_SymbolConfidence otherObject) {
        return copyMap(other);
    }

    public static void delete_Map_String_Map_Int_Vector_SymbolConfidence(long map) {
        maps.remove(map);
    }

    public static void delete_Map_String_Map_Int_Vector_SymbolConfidence_Iterator(long it) {
        iterators.remove(it);
    }

    public static boolean Map_String_Map_Int_Vector_SymbolConfidence_containsImpl(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject, String key) {
        return maps.get(map).containsKey(key);
    }

    public static long Map_String_Map_Int_Vector_SymbolConfidence_find(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject, String key) {
        return find(map, key);
    }

    public static long Map_String_Map_Int_Vector_SymbolConfidence_begin(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject) {
        return begin(map);
    }

    public static long Map_String_Map_Int_Vector_SymbolConfidence_end(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject) {
        return iterator(maps.get(map), null);
    }

    public static boolean Map_String_Map_Int_Vector_SymbolConfidence_Iterator_isNot(long it, Map_String_Map_Int_Vector_SymbolConfidence.Iterator itObject, long end, Map_String_Map_Int_Vector_SymbolConfidence.Iterator endObject) {
        return isNot(it, end);
    }

    public static long Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getNextUnchecked(long it, Map_String_Map_Int_Vector_SymbolConfidence.Iterator itObject) {
        return next(it);
    }

    public static String Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getKey(long it, Map_String_Map_Int_Vector_SymbolConfidence.Iterator itObject) {
        return iterators.get(it).key;
    }

    public static long Map_String_Map_Int_Vector_SymbolConfidence_Iterator_getValue(long it, Map_String_Map_Int_Vector_SymbolConfidence.Iterator itObject) {
        return (Long) value(it);
    }

    public static void Map_String_Map_Int_Vector_SymbolConfidence_Iterator_setValue(long it, Map_String_Map_Int_Vector_SymbolConfidence.Iterator itObject, long value, Map_Integer_Vector_SymbolConfidence valueObject) {
        setValue(it, value);
    }

    public static void Map_String_Map_Int_Vector_SymbolConfidence_putUnchecked(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject, String key, long value, Map_Integer_Vector_SymbolConfidence valueObject) {
        // Only the inner map's handle is stored, so later changes made through that handle show in
        // this map, and copyMap shares it as well, whereas std::map copies the inner map when it
        // is inserted or when the outer map is copied.
        maps.get(map).put(key, value);
    }

    public static void Map_String_Map_Int_Vector_SymbolConfidence_removeUnchecked(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject, long it, Map_String_Map_Int_Vector_SymbolConfidence.Iterator itObject) {
        remove(it);
    }

    public static boolean Map_String_Map_Int_Vector_SymbolConfidence_isEmpty(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject) {
        return maps.get(map).isEmpty();
    }

    public static void Map_String_Map_Int_Vector_SymbolConfidence_clear(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject) {
        maps.get(map).clear();
    }

    public static int Map_String_Map_Int_Vector_SymbolConfidence_sizeImpl(long map, Map_String_Map_Int_Vector_SymbolConfidence mapObject) {
        return maps.get(map).size();
    }
}
