/*
 * Checks that the generated map wrappers behave like java.util.Map: put returns the previous
 * value, lookups of a key that is not a String return null, and copies stay independent of their
 * source. For maps that hold engine objects, every way of reading a value back must keep the
 * native handle the object was built on.
 */
package at.bravalia.anyline.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EngineMapsTest {

    @Test
    public void stringMapWorksLikeAJavaMap() {
        Map_String_String map = new Map_String_String();
        assertTrue(map.isEmpty());
        assertNull(map.put("b", "2"));
        assertNull(map.put("a", "1"));
        assertEquals("2", map.put("b", "3"));
        assertEquals("3", map.get("b"));
        assertTrue(map.containsKey("a"));
        assertFalse(map.containsKey("c"));
        // An Integer key must give null rather than throw.
        assertNull(map.get(7));
        assertEquals(2, map.size());
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "3");
        assertEquals(expected, new HashMap<>(map));
        // Copied while both entries are present; it must keep them after the original is emptied.
        Map_String_String copy = new Map_String_String(map);
        assertEquals("1", map.remove("a"));
        assertNull(map.remove("a"));
        assertEquals(1, map.size());
        assertEquals(2, copy.size());
        map.clear();
        assertTrue(map.isEmpty());
        assertEquals("1", copy.get("a"));
    }

    @Test
    public void mapsOfEngineObjectsKeepTheirHandles() {
        Map_String_Shared_ptr_Variable variables = new Map_String_Shared_ptr_Variable();
        // The variable is built on the handle value 41, which getCPtr must report back from get,
        // from entrySet and from remove.
        assertNull(variables.put("$brightness", new Variable(41, false)));
        assertEquals(41, Variable.getCPtr(variables.get("$brightness")));
        assertEquals(41, Variable.getCPtr(variables.entrySet().iterator().next().getValue()));
        Map_String_Shared_ptr_Variable copy = new Map_String_Shared_ptr_Variable(variables);
        assertEquals(41, Variable.getCPtr(variables.remove("$brightness")));
        assertTrue(variables.isEmpty());
        assertEquals(1, copy.size());

        Map_String_Map_Int_Vector_SymbolConfidence confidences = new Map_String_Map_Int_Vector_SymbolConfidence();
        // Nested map values, each built on its own handle, so the lookup of "code" must return
        // handle 8 and not 7.
        confidences.put("text", new Map_Integer_Vector_SymbolConfidence(7, false));
        confidences.put("code", new Map_Integer_Vector_SymbolConfidence(8, false));
        assertEquals(8, Map_Integer_Vector_SymbolConfidence.getCPtr(confidences.get("code")));
        assertTrue(confidences.containsKey("text"));
        assertEquals(2, confidences.entrySet().size());
        confidences.clear();
        assertEquals(0, confidences.size());
    }
}
