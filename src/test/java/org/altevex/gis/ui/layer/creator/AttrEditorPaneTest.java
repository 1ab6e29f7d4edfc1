/*
 * Drives an AttrEditorPane through its own fields. The constructor gathers the text fields and
 * combo boxes, fill sets the name, type index and size, and pressOk runs the OK handler on a
 * worker thread. That lets the test thread read and close any modal warning the handler raises.
 * Each test checks which message, if any, a given input produces.
 */
package org.altevex.gis.ui.layer.creator;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

public class AttrEditorPaneTest {

    private final AttrEditorPane pane = new AttrEditorPane();
    /**
     * Filled once by the constructor. fill relies on index 0 being the name field, 1 the type
     * combo and 2 the size field, which is the order in which the depth-first walk meets them.
     */
    private final List<Component> parts = new ArrayList<Component>();

    public AttrEditorPaneTest() {
        collect(pane);
    }

    private void collect(Container c) {
        for (Component k : c.getComponents()) {
            // A text field or combo box is recorded and not searched further. Any other container
            // is descended into.
            if (k instanceof JTextField || k instanceof JComboBox) parts.add(k);
            else if (k instanceof Container) collect((Container) k);
        }
    }

    private void fill(String name, int type, String size) {
        ((JTextField) parts.get(0)).setText(name);
        ((JComboBox) parts.get(1)).setSelectedIndex(type);
        ((JTextField) parts.get(2)).setText(size);
    }

    /** Presses OK; returns the warning shown (closing it), or null when OK was accepted. */
    private String pressOk() throws Exception {
        final boolean[] ok = new boolean[1];
        // The handler runs off the test thread because a modal dialog blocks its caller until the
        // dialog is closed.
        Thread t = new Thread(() -> ok[0] = pane.handleOkAction());
        t.start();
        while (t.isAlive()) {
            for (Window w : Window.getWindows()) {
                // A dialog that shows while the handler is still running is taken as its warning.
                // Disposing the dialog lets the handler return, and the test then requires that OK
                // was refused.
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane op = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    w.dispose();
                    t.join();
                    assertFalse(ok[0]);
                    return (String) op.getMessage();
                }
            }
            // Polls every 20 ms until a dialog appears or the handler ends without one, in which
            // case OK must have been accepted.
            Thread.sleep(20);
        }
        assertTrue(ok[0]);
        return null;
    }

    @Test
    public void nameMustBeNonBlankWithoutSpecialSymbols() throws Exception {
        fill(" ", 0, "");
        assertEquals("Attribute name is not correct!", pressOk());
        fill("my depth", 0, "");
        assertEquals("Attribute name contains incorrect symbols!", pressOk());
        fill("my_depth", 0, "");
        assertNull(pressOk());
    }

    @Test
    public void sizeIsEditableAndCheckedOnlyForString() throws Exception {
        // With type index 3 the size field is editable and checked, so "x" is refused. With index
        // 2 the field is read-only and the same "x" is ignored.
        fill("code", 3, "x");
        assertTrue(((JTextField) parts.get(2)).isEditable());
        assertEquals("Attribute size is not correct!", pressOk());
        fill("code", 3, "20");
        assertNull(pressOk());
        assertEquals(Integer.valueOf(20), pane.getAttrSize());
        fill("code", 2, "x");
        assertFalse(((JTextField) parts.get(2)).isEditable());
        assertNull(pressOk());
    }
}
