package com.renterex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * Starts the desktop client the way its start command does, on a fresh install (no account set
 * up yet), and finds the main window's three tabs. Runs in the test install directory under the
 * X display that .ci/run provides.
 */
public class GuiStartTest {

    @Test(timeout = 120000)
    public void mainWindowOpensWithItsThreeTabs() throws Exception {
        for (String f : new String[] { "connection.properties", "a5backup.properties", "backupset.xml", "backupgui.properties" }) {
            new File(f).delete();
        }
        try {
            new RamBackup(new String[] { "256" });
            final RenteRex frame = waitForMainWindow();
            final List<String> titles = new ArrayList<String>();
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
                    assertNotNull(tabs);
                    for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
                }
            });
            assertEquals(Arrays.asList("My Computer", "My Backups", "Log"), titles);
        } finally {
            // Closing the windows (the setup wizard among them) ends the run without System.exit,
            // which would take the test JVM down with it.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) w.dispose();
                }
            });
        }
    }

    private static RenteRex waitForMainWindow() throws InterruptedException {
        while (true) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof RenteRex && f.isShowing()) return (RenteRex) f;
            }
            Thread.sleep(200);
        }
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
