/*
 * Drives WzrdContainer through its root-pane actions: "enter" for next and finish, "backspace" for
 * back, and "esc" for cancel. A shared log records which page handler was asked each time. The
 * tests check that a page can refuse a move, that finishing on the last page closes the wizard
 * with execute() true, and that a cancel can be refused and otherwise closes it with execute()
 * false.
 */
package org.altevex.gis.ui.utils;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.swing.JPanel;

import org.junit.Test;

public class WzrdContainerTest {

    /**
     * Every page handler appends its page id and a mark to this log: '>' for next, '<' for back,
     * 'x' for cancel.
     */
    private final StringBuilder log = new StringBuilder();

    /**
     * Declared as a non-static inner class so that the handlers can write to the test's log.
     */
    private class Page implements WzrdContainerItem {
        final String id;
        boolean allow = true;
        Page(String id) { this.id = id; }
        public JPanel getContentPane() { return new JPanel(); }
        /**
         * Each handler logs first and then answers with allow, so a refused call still shows up in
         * the log.
         */
        public boolean processNext() { log.append(id).append('>'); return allow; }
        public boolean processBack() { log.append(id).append('<'); return allow; }
        public boolean processCancel() { log.append(id).append('x'); return allow; }
    }

    private static void press(WzrdContainer w, String key) {
        w.getRootPane().getActionMap().get(key).actionPerformed(null);
    }

    @Test
    public void pagesCanVetoAndFinishOnLastPageSubmits() {
        Page p0 = new Page("0"), p1 = new Page("1");
        Vector<WzrdContainerItem> pages = new Vector<WzrdContainerItem>();
        pages.add(p0);
        pages.add(p1);
        WzrdContainer w = new WzrdContainer("t", false, pages);
        p0.allow = false;
        // Page 0 refuses, so "0>" is logged and the wizard stays on page 0.
        press(w, "enter");
        p0.allow = true;
        press(w, "enter");
        press(w, "backspace");
        press(w, "enter");
        // Back on page 1, the wizard is still open because the last page has not confirmed a
        // finish yet.
        assertTrue(w.isDisplayable());
        press(w, "enter");
        // Trace: "0>" refused, "0>" moves to page 1, "1<" goes back to page 0, "0>" moves to page
        // 1 again, and "1>" on the last page finishes. Back is asked of the page being left.
        assertEquals("0>0>1<0>1>", log.toString());
        assertFalse(w.isDisplayable());
        assertTrue(w.execute());
        w.dispose();
    }

    @Test
    public void cancelIsVetoableAndNotSubmitted() {
        Page p0 = new Page("0");
        Vector<WzrdContainerItem> pages = new Vector<WzrdContainerItem>();
        pages.add(p0);
        WzrdContainer w = new WzrdContainer("t", false, pages);
        p0.allow = false;
        // The only page refuses the cancel, so the wizard stays open.
        press(w, "esc");
        assertTrue(w.isDisplayable());
        p0.allow = true;
        press(w, "esc");
        assertFalse(w.isDisplayable());
        // A wizard closed by cancel reports false.
        assertFalse(w.execute());
        w.dispose();
    }
}
