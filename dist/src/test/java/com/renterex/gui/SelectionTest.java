package com.renterex.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DirInfoAbs;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.ProfiledSelections;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The My Computer tab's selection: a folder included and a subfolder excluded through the tree's
 * folder actions, saved to backupset.xml as the main window's timer saves it, and shown again by
 * the tab the next start builds.
 */
public class SelectionTest {

    @Test(timeout = 60000)
    public void selectionIsSavedAndLoadedAtTheNextStart() throws Exception {
        Files.getFile(Files.DEFAULT_SET_FILE).delete();
        File data = new File("selection-data").getCanonicalFile();
        new File(data, "sub").mkdirs();
        BackupCoreFactory.setContext(new FrameworkContext(FrameworkContext.FOREGROUND_CONTEXT)); // as the main window sets it first

        JFileSelectPanel panel = tab();
        act(panel, open(panel, data), "Include folder");
        act(panel, open(panel, new File(data, "sub")), "Exclude folder");
        assertTrue(panel.isModified());
        BackupUtils.saveSelectionFileSet(Files.getFile(Files.DEFAULT_SET_FILE), panel.getSelectionSet());

        JFileSelectPanel next = tab();
        assertTrue(open(next, data).isChecked());
        assertTrue(open(next, new File(data, "sub")).isExcluded());
    }

    @Test
    public void profiledInclusionMarksTheFoldersOnItsWay() throws Exception {
        File data = new File("selection-data").getCanonicalFile();
        ProfiledSelections ps = ProfiledSelections.getInstance();
        Properties rules = new Properties();
        rules.setProperty(ProfiledSelections.INCLUSIONS_KEY, data.getPath() + "/**/docs");
        ps.applySelections(rules);
        try {
            // what FileCollector asks of each folder it lists
            assertTrue(ps.isInIncludedPath(new File(data, "sub").getPath()));
            assertFalse(ps.isInIncludedPath(new File(data.getParentFile(), "other").getPath()));
        } finally {
            ps.applySelections(new Properties());
        }
    }

    /** The My Computer tab as the main window builds it, in a window of its own. */
    static JFileSelectPanel tab() throws Exception {
        final JFileSelectPanel[] panel = new JFileSelectPanel[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                panel[0] = new JFileSelectPanel(frame, new SafeLabel(""), BackupCoreFactory.getFilterManager());
                frame.getContentPane().add(panel[0]);
                frame.pack();
                frame.setVisible(true);
            }
        });
        return panel[0];
    }

    /** Expands the tree folder by folder down to dir, as a user clicks, and selects it. */
    static DirInfoAbs open(JFileSelectPanel panel, File dir) throws Exception {
        final JTree tree = GuiDriver.showing(panel, JTree.class).get(0);
        TreePath path = new TreePath(tree.getModel().getRoot());
        for (String name : dir.getPath().substring(1).split("/")) {
            TreePath child = null;
            for (int i = 0; i < 300 && child == null; i++) {
                final TreePath parent = path;
                // a listing thread started while the panel is busy is dropped, so the user
                // closes the folder and opens it again
                final boolean again = i % 20 == 19;
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        if (again) tree.collapsePath(parent);
                        else tree.expandPath(parent);
                    }
                });
                DirInfoAbs node = (DirInfoAbs) path.getLastPathComponent();
                for (int j = 0; j < node.getChildCount(); j++) {
                    if (((DirInfoAbs) node.getChildAt(j)).getName().equals(name)) child = path.pathByAddingChild(node.getChildAt(j));
                }
                if (child == null) Thread.sleep(100);
            }
            path = child;
        }
        final TreePath found = path;
        for (int i = 0; i < 300 && !found.equals(tree.getSelectionPath()); i++) {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    tree.setSelectionPath(found);
                }
            });
            Thread.sleep(100);
        }
        return (DirInfoAbs) found.getLastPathComponent();
    }

    /** Runs a folder action of the tree's menu on the selected folder until it has taken effect. */
    static void act(final JFileSelectPanel panel, DirInfoAbs dir, final String command) throws Exception {
        for (int i = 0; i < 300 && !(command.startsWith("Include") ? dir.isChecked() : dir.isExcluded()); i++) {
            // like the listing above, an action started while the panel is busy is dropped
            if (i % 20 == 0) {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        panel.actionPerformed(new ActionEvent(panel, 0, command));
                    }
                });
            }
            Thread.sleep(100);
        }
    }
}
