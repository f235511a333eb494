/*
 * Tests PlsFile, which reads a .pls playlist from a File; parse() fills play_list() and errors().
 * Each test writes text to a temporary file, parses it, and checks the entries, their order by
 * entry number, and the error text. The tests cover mixed-case keys, CRLF line endings, an empty
 * list, a title with no matching file, and a missing file.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlsFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new file in tmp, which the rule deletes after each test, then
     * parses it once.
     */
    private PlsFile parse(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        PlsFile pls = new PlsFile(f);
        pls.parse();
        return pls;
    }

    @Test
    public void entriesInNumberOrderWithCrlfAndAnyCaseKeys() throws Exception {
        // Keys arrive out of order and in mixed case. The entries come back ordered 1, 2, 10 by
        // number, not by text. Length -1 is kept as given, and File10 counts as an entry even
        // without a title or length.
        PlsFile pls = parse("[playlist]\r\nNumberOfEntries=3\r\n"
                + "File2=http://b.example/two\r\nTitle2=Two\r\nLength2=-1\r\n"
                + "file1=http://a.example/one\r\ntitle1=One\r\nlength1=215\r\n"
                + "File10=http://c.example/ten\r\nVersion=2\r\n");
        assertSame("", pls.errors());
        PlayList list = pls.play_list();
        assertEquals(3, list.m_entries.size());
        assertEquals("http://a.example/one", list.m_entries.getFirst().m_url_string);
        assertEquals("One", list.m_entries.getFirst().m_title);
        assertEquals(215, list.m_entries.getFirst().m_length);
        assertEquals("http://b.example/two", list.m_entries.get(1).m_url_string);
        assertEquals(-1, list.m_entries.get(1).m_length);
        assertEquals("http://c.example/ten", list.m_entries.getLast().m_url_string);
    }

    @Test
    public void noEntriesIsAnError() throws Exception {
        // NumberOfEntries=0 gives an empty list and a non-empty error text.
        PlsFile pls = parse("[playlist]\nNumberOfEntries=0\nVersion=2\n");
        assertTrue(pls.play_list().m_entries.isEmpty());
        assertFalse(pls.errors().isEmpty());
        assertNotSame("", pls.errors());
    }

    @Test
    public void titleWithoutFileIsAnError() throws Exception {
        // Title2 has no File2, so only entry 1 is kept and the error names File2.
        PlsFile pls = parse("[playlist]\nFile1=http://a.example/one\nTitle2=Lost\nNumberOfEntries=2\n");
        assertEquals(1, pls.play_list().m_entries.size());
        assertTrue(pls.errors(), pls.errors().contains("File2"));
    }

    @Test
    public void unreadableFileIsAnError() {
        // A missing file makes parse report an error and leave the list empty, rather than throw.
        PlsFile pls = new PlsFile(new File(tmp.getRoot(), "missing.pls"));
        pls.parse();
        assertFalse(pls.errors().isEmpty());
        assertTrue(pls.play_list().m_entries.isEmpty());
    }
}
