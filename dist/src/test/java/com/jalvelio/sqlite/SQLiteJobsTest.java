package com.jalvelio.sqlite;

import static org.junit.Assert.*;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.index.IndexDatabase;
import com.renterex.fileutils.index.IndexDatabaseOutputStream;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.NameIterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** The jobs that run on the SQLite natives (lib/libdb64.so): the index model and DatabaseViewer. */
public class SQLiteJobsTest {

    @Test
    public void indexModelKeepsTheSelection() throws Exception {
        new File("backuplist.db").delete();
        new File("newbackuplist.db").delete();
        File dir = new File("sel");
        dir.mkdirs();
        File file = new File(dir, "a.txt");
        new java.io.FileOutputStream(file).close();

        IndexDatabase db = (IndexDatabase) BackupCoreFactory.getIndexModel();
        db.setState1();
        int id = db.addDir(dir.getAbsolutePath());
        assertEquals(id + 1, db.addDir("/other"));
        // the second insert of a directory fails on its unique constraint and finds the first row
        assertEquals(id, db.addDir(dir.getAbsolutePath()));
        db.addFile(file, id);
        assertEquals(1, db.countSelectedFiles());
        NameIterator it = db.getSelectedFilesByName();
        assertEquals(file.getAbsolutePath(), it.next());
        assertFalse(it.hasNext());
        it.close();
        // the server asked for nothing: the size to send is 0
        db.setState3();
        assertEquals(0, db.getBackupSize());
        db.shutdown();
    }

    @Test
    public void viewerPrintsBackupList() throws Exception {
        IndexDatabaseOutputStream out = new IndexDatabaseOutputStream("viewer.db");
        IndexRowEntry e = new IndexRowEntry(IndexRowEntry.TYPE_FULL);
        e.setName("/home/u/it's.txt");
        e.setUncompressedSize(1234);
        e.setDate(1700000000000L);
        e.setHash(new byte[16]);
        e.setNameHash(new byte[16]);
        out.write(e);
        out.close();

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            DatabaseViewer.main(new String[] {"viewer.db"});
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString();
        assertTrue(text, text.indexOf("1\t/home/u/\t") > -1);
        assertTrue(text, text.indexOf("1\t1\tit\u0001s.txt\t0\t1234\t1700000000\t") > -1);
        assertTrue(text, text.indexOf("SELECTEDDIRS\n============\nTable does not exist") > -1);
    }
}
