/*
 * Checks the guide and About items of the help menu on a frame with no project open, and puts the
 * application folder back after each test.
 */
package org.altevex.gis;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Help › User's Guide and Help › About..., with no project open. */
public class HelpJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder is read when the test object is built, so tearDown can restore it after a test
     * points it elsewhere.
     */
    private final String appDir = AppStarter.getAppDir();

    @After
    public void tearDown() {
        AppStarter.setAppDir(appDir);
        TestData.dispose();
    }

    @Test
    public void guideMissingFromTheApplicationFolderIsReportedWithItsPath() throws Exception {
        MainFrame f = TestData.frame();
        // An empty temporary folder holds no manual.pdf, so the error names that path.
        AppStarter.setAppDir(tmp.getRoot().getPath());
        menu(f, "help03");
        assertEquals("\u0421annot locate manual - " + new File(tmp.getRoot(), "manual.pdf"), answerOption("OK"));
    }

    @Test
    public void aboutBoxShowsTheLogoAndThreeTabsAndClosesOnEsc() throws Exception {
        MainFrame f = TestData.frame();
        menu(f, "help04");
        JDialog d = waitDialog("About");
        assertTrue(d.isModal());
        JTabbedPane tabs = find(d, JTabbedPane.class, null);
        assertEquals("About Libraries Version", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2));
        // Each tab's first text component holds its text and is read on the event thread.
        assertTrue(onEdt(() -> find((JComponent) tabs.getComponentAt(1), JTextComponent.class, null).getText()).contains("DockingFrames"));
        assertTrue(onEdt(() -> find((JComponent) tabs.getComponentAt(2), JTextComponent.class, null).getText()).contains("Version: 4.01"));
        assertNotNull(find(d, JLabel.class, l -> l.getIcon() != null));
        // Esc is simulated by running the dialog's esc action directly, with no key event.
        onEdt(() -> d.getRootPane().getActionMap().get("esc").actionPerformed(null));
        assertFalse(d.isShowing());
    }
}
