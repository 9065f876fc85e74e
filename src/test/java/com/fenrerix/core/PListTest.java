/*
 * Checks that PList.parse turns a property-list XML file into plain Java values. A dict becomes a
 * Map and an array a List; integers come back as Long, reals as Double and booleans as Boolean,
 * while strings, data and dates come back as their text. A file cut off in the middle of the
 * document must make parse fail.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PListTest {

    @TempDir
    Path dir;

    @Test
    void readsEveryType() throws Exception {
        final Path file = Files.writeString(dir.resolve("prefs.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>"
                + "<key>string</key><string> a b </string><key>data</key><data>\n\tQwA6\n\tAA==\n</data>"
                + "<key>integer</key><integer>-42</integer><key>real</key><real>1.5</real>"
                + "<key>true</key><true/><key>false</key><false/><key>date</key><date>2020-01-02T03:04:05Z</date>"
                + "<key>array</key><array><integer>1</integer><dict/></array>"
                + "</dict></plist>");
        // The string keeps its surrounding spaces, while the data text loses the newlines and tabs
        // around and inside it; the empty dict inside the array becomes an empty map.
        assertEquals(Map.of("string", " a b ", "data", "QwA6AA==", "integer", -42L, "real", 1.5, "true", true, "false", false,
                "date", "2020-01-02T03:04:05Z", "array", List.of(1L, Map.of())), new PList(file).parse());
        // Unclosed plist and dict elements must make parse throw IOException.
        assertThrows(IOException.class, () -> new PList(Files.writeString(dir.resolve("bad.xml"), "<plist><dict>")).parse());
    }
}
