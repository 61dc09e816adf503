/*
 * Checks the ISO 7064 pure-system calculators on known values, lower-case input and characters
 * outside the set.
 */
package com.melvinia.anyline.iso7064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PureSystemCalculatorTest {

    @Test
    public void singleCheckCharacter() {
        Mod11_2 mod = new Mod11_2();
        // Under MOD 11-2, p=(p+d)*2 mod 11 goes 0, 3, 2 over 079, and (12-2) mod 11 is 10, written
        // X.
        assertEquals("079X", mod.compute("079"));
        assertTrue(mod.verify("079x"));
        assertFalse(mod.verify("0794"));
        assertEquals("G123489654321Y", new Mod37_2().compute("g123489654321"));
    }

    @Test
    public void doubleCheckCharacters() {
        Mod97_10 mod = new Mod97_10();
        // Under MOD 97-10, 79400 mod 97 is 54, and 98 minus 54 gives the check digits 44.
        assertEquals("79444", mod.compute("794"));
        assertTrue(mod.verify("79444"));
        assertFalse(mod.verify("79445"));
    }

    @Test
    public void characterOutsideTheSet() {
        assertNull(new Mod97_10().compute("79A"));
        assertFalse(new Mod97_10().verify("79A44"));
    }
}
