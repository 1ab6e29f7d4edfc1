/*
 * Checks that DlgContainer asks its item before it closes on the "enter" or "esc" action, stays
 * open when the item refuses, and reports execute() as true after an accepted OK.
 */
package org.altevex.gis.ui.utils;

import static org.junit.Assert.*;

import javax.swing.JPanel;

import org.junit.Test;

public class DlgContainerTest {

    private boolean allow;

    /**
     * Both handlers return the allow field, so a single item can first refuse and then accept.
     */
    private DlgContainerItem item = new DlgContainerItem() {
        public JPanel getContentPane() { return new JPanel(); }
        public boolean handleOkAction() { return allow; }
        public boolean handleCancelAction() { return allow; }
    };

    @Test
    public void itemVetoKeepsDialogOpenAndAcceptedOkSubmits() {
        DlgContainer dlg = new DlgContainer("t", false, item);
        allow = false;
        // The root-pane actions are called directly with a null event, so nothing has to be shown
        // on screen.
        dlg.getRootPane().getActionMap().get("enter").actionPerformed(null);
        dlg.getRootPane().getActionMap().get("esc").actionPerformed(null);
        assertTrue(dlg.isDisplayable());
        allow = true;
        dlg.getRootPane().getActionMap().get("enter").actionPerformed(null);
        assertFalse(dlg.isDisplayable());
        assertTrue(dlg.execute());
        dlg.dispose();
    }
}
