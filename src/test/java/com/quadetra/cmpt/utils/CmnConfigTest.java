/*
 * Writes and parses a line-based config made of typed blocks. Each callback is recorded as a
 * string, so the exact order of calls can be compared. Each block gives onStart with its type and
 * item count, then one onStep per item with its index, then onFinished.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmnConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<String>();

    /**
     * Shares the events list across callbacks so their order is kept as a single sequence.
     */
    private final CmnConfig.ICmnConfigCallback cb = new CmnConfig.ICmnConfigCallback() {
        public void onStart(int id, int itemCount) {
            events.add("start " + id + " " + itemCount);
        }

        public void onStep(int id, int index, String value) {
            events.add(id + "[" + index + "]=" + value);
        }

        public void onFinished(int id) {
            events.add("end " + id);
        }
    };

    @Test
    public void blocksAreReadBackInOrder() {
        String file = tmp.getRoot() + "/cfg.txt";
        CmnConfig.CmnConfigWriter w = CmnConfig.createWriter(file);
        assertTrue(w.add(3, Arrays.asList("x", "y=z")));
        assertTrue(w.add(12, new String[]{"only"}));
        // add refuses type 0, so only blocks 3 and 12 reach the file.
        assertFalse(w.add(0, new String[]{"type 0 is the header"}));
        w.close();

        assertTrue(CmnConfig.parse(file, cb));
        // A value keeps everything after the first '=', so y=z comes back whole.
        assertEquals(Arrays.asList("start 3 2", "3[0]=x", "3[1]=y=z", "end 3",
                "start 12 1", "12[0]=only", "end 12"), events);
    }

    @Test
    public void badFilesGiveFalse() throws Exception {
        File bad = tmp.newFile("bad.txt");
        // The header 0=abc,2 has text where the type number is expected, and parsing reports
        // false.
        Files.write(bad.toPath(), "0=abc,2\nabc=1\n".getBytes());
        assertFalse(CmnConfig.parse(bad.getPath(), cb));
        assertFalse(CmnConfig.parse(tmp.getRoot() + "/none.txt", cb));
        // A writer for a file in a missing folder is null, not an object that fails later.
        assertEquals(null, CmnConfig.createWriter(tmp.getRoot() + "/no/dir/cfg.txt"));
    }

    @Test
    public void linesOfOtherTypesAreSkipped() throws Exception {
        File f = tmp.newFile("mixed.txt");
        // The header 0=5,2 declares type 5 with two items. The first line and the type-6 line are
        // skipped, and the two type-5 lines become items 0 and 1.
        Files.write(f.toPath(), "ignored\n0=5,2\n5=a\n6=other\n5=b\n".getBytes());
        assertTrue(CmnConfig.parse(f.getPath(), cb));
        assertEquals(Arrays.asList("start 5 2", "5[0]=a", "5[1]=b", "end 5"), events);
    }
}
