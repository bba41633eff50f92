/*
 * Round-trips typed values through a properties file and checks the getters' fallbacks. A missing
 * key, a value that does not parse or a stored null gives the default, while a number too large
 * for int still reads as long. Loading a missing file or resource gives null, and saving into a
 * missing folder gives false.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveThenLoad() {
        Properties p = new Properties();
        // The set overloads store int, long and boolean values as text, which the typed getters
        // read back.
        PropertiesUtils.set(p, "i", 7);
        PropertiesUtils.set(p, "l", 1L << 40);
        PropertiesUtils.set(p, "b", true);
        PropertiesUtils.set(p, "s", "text");
        String file = tmp.getRoot() + "/p.properties";
        assertTrue(PropertiesUtils.saveProperties(file, p));

        Properties q = PropertiesUtils.loadPropertiesFromFile(file);
        assertEquals(7, PropertiesUtils.getInt(q, "i"));
        assertEquals(1L << 40, PropertiesUtils.getLong(q, "l"));
        assertTrue(PropertiesUtils.getBoolean(q, "b"));
        assertEquals("text", q.getProperty("s"));

        assertNull(PropertiesUtils.loadPropertiesFromFile(tmp.getRoot() + "/none"));
        assertFalse(PropertiesUtils.saveProperties(tmp.getRoot() + "/no/dir/p", p));
    }

    @Test
    public void missingOrUnparsableValuesGiveTheDefault() {
        Properties p = new Properties();
        p.setProperty("bad", "12x");
        // 3000000000 exceeds the int range but reads as a long.
        p.setProperty("big", "3000000000");
        p.setProperty("yes", "TRUEish");
        p.setProperty("no", "yes");
        PropertiesUtils.set(p, "null", (String) null);

        assertEquals(9, PropertiesUtils.getInt(p, "missing", 9));
        assertEquals(9, PropertiesUtils.getInt(p, "bad", 9));
        assertEquals(3000000000L, PropertiesUtils.getLong(p, "big", 9));
        assertEquals(0L, PropertiesUtils.getLong(p, "null"));
        // TRUEish counts as true while yes counts as false, even when the default is true.
        assertTrue(PropertiesUtils.getBoolean(p, "yes"));
        assertFalse(PropertiesUtils.getBoolean(p, "no", true));
        // After a null is set there is no usable value, so the no-default getLong gives 0 and
        // getBoolean gives its default true.
        assertTrue(PropertiesUtils.getBoolean(p, "null", true));
    }

    @Test
    public void resourceLoadsByName() {
        // The resource is looked up by name on the test classpath.
        Properties p = PropertiesUtils.loadPropertiesFromResource("sample.properties");
        assertEquals("sample", p.getProperty("name"));
        assertEquals(42, PropertiesUtils.getInt(p, "count"));
        assertNull(PropertiesUtils.loadPropertiesFromResource("no-such.properties"));
    }
}
