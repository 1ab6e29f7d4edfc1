/*
 * Wraps the content panel of a DlgContainerItem in a fixed-size dialog with OK and Cancel buttons,
 * and sends every way of accepting or leaving it to the item. OK, the Enter key, Cancel, Escape
 * and the close box all end in handleOkAction or handleCancelAction. Each closes the dialog only
 * when the item agrees, and records the outcome in submitted. execute shows the dialog and returns
 * that flag, which means something only after a modal dialog has closed.
 */
package org.altevex.gis.ui.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * OK/Cancel dialog around one DlgContainerItem, in the look of WzrdContainer. execute reports
 * whether OK was accepted by the item.
 */
public class DlgContainer extends JDialog {

    private DlgContainerItem item;
    /**
     * Starts false, so a dialog that never reached an accepted OK reports false from execute.
     */
    private boolean submitted = false;

    public DlgContainer(String title, boolean modal, DlgContainerItem item) {
        super((Frame) null, title, modal);
        this.item = item;

        // WHEN_IN_FOCUSED_WINDOW makes Escape and Enter work whichever component inside the dialog
        // holds the focus.
        InputMap inmap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
        getRootPane().getActionMap().put("esc", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                handleCancelAction();
            }
        });
        inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        getRootPane().getActionMap().put("enter", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                handleOkAction();
            }
        });
        // The close box is a Cancel too, so the item may veto it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                handleCancelAction();
            }
        });

        // The content is built before pack, so pack sizes the dialog to the item's panel plus the
        // button row.
        guiInit();
        setResizable(false);
        pack();
    }

    private void guiInit() {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JPanel itemPane = new JPanel();
        itemPane.setLayout(new BoxLayout(itemPane, BoxLayout.PAGE_AXIS));
        itemPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        // The item's panel is fetched once here; swapping the item's panel later does not change
        // what the dialog shows.
        itemPane.add(item.getContentPane());
        contentPane.add(itemPane);
        contentPane.add(createButtonsPanel());

        setContentPane(contentPane);
    }

    private JPanel createButtonsPanel() {
        Font arial12p = new Font("Arial", Font.PLAIN, 12);
        Dimension d_80x21 = new Dimension(80, 21);

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.LINE_AXIS));
        // Glue before the buttons pushes OK and Cancel to the right edge of the panel.
        btnPanel.add(Box.createHorizontalGlue());
        btnPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY),
                        BorderFactory.createEmptyBorder(15, 15, 15, 15)
                )
        );
        btnPanel.setBackground(new Color(200, 221, 242));

        JButton btnOk = new JButton("OK");
        btnOk.setPreferredSize(d_80x21);
        btnOk.setFont(arial12p);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleOkAction();
            }
        });
        btnPanel.add(btnOk);
        btnPanel.add(Box.createHorizontalStrut(2));

        JButton btnCancel = new JButton("Cancel");
        btnCancel.setPreferredSize(d_80x21);
        btnCancel.setFont(arial12p);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleCancelAction();
            }
        });
        btnPanel.add(btnCancel);

        return btnPanel;
    }

    private void handleOkAction() {
        // A false answer from the item keeps the dialog open and leaves submitted as it was.
        if (!item.handleOkAction()) return;
        submitted = true;
        // dispose ends the modal loop, so a pending execute call returns right after with the
        // value just stored.
        dispose();
    }

    private void handleCancelAction() {
        if (!item.handleCancelAction()) return;
        submitted = false;
        dispose();
    }

    public boolean execute() {
        // This blocks only for a modal dialog. Non-modal, it returns at once.
        setVisible(true);
        // For a non-modal dialog this is read before any button is pressed, so it is false.
        return submitted;
    }
}
