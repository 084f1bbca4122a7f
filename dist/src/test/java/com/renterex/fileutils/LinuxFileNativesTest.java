package com.renterex.fileutils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Linux file natives (lib/libjras64.so): disk figures and directory listings. */
public class LinuxFileNativesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void statfsGivesTheFiguresOfAFolder() throws Exception {
        File dir = new File("lib");
        StatFsStruct fs = LinuxFileNatives.statfs(dir.getAbsolutePath());
        assertEquals(dir.getTotalSpace(), fs.getTotalDiskSpace());
        // other processes may write in between
        assertEquals(dir.getUsableSpace(), fs.getFreeDiskSpaceAvailable(), 64 * 1024 * 1024);
        try {
            LinuxFileNatives.statfs(new File("no such folder").getAbsolutePath());
            fail();
        } catch (java.io.IOException e) {
        }
    }

    @Test
    public void listingGivesEntriesWithoutDotsAndMarksLinks() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "sub").mkdir();
        new File(dir, "a.txt").createNewFile();
        Files.createSymbolicLink(new File(dir, "lnk").toPath(), new File(dir, "sub").toPath());

        Map entries = new HashMap();
        DirIterator it = DirIteratorFactory.createIterator(dir.getPath(), "*", false);
        assertTrue(it instanceof LinuxDirIterator);
        while (it.hasMoreFiles()) {
            FileInfo f = it.nextFile();
            entries.put(f.getFileName(), f);
        }
        it.close();
        assertEquals(entries.keySet().toString(), 3, entries.size());
        assertTrue(((FileInfo) entries.get("sub")).isDirectory());
        assertFalse(((FileInfo) entries.get("sub")).isLink());
        assertTrue(((FileInfo) entries.get("lnk")).isLink());
        assertEquals(new File(dir, "a.txt").getPath(), ((FileInfo) entries.get("a.txt")).getPath());
    }
}
