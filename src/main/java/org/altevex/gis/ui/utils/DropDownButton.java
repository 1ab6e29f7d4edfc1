/*
 * A main button that carries the default action, plus a separate 21-pixel arrow button whose click
 * opens the given popup under the main button's left edge. The arrow belongs to no container until
 * addToToolBar places the two side by side on a tool bar.
 */
package org.altevex.gis.ui.utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Button with the default action plus a separate arrow button that opens a popup menu of the
 * other choices below the main button.
 */
public class DropDownButton extends JButton {

    private JButton btnArrow;

    public DropDownButton(String text, Icon arrowIcon, final JPopupMenu popup) {
        super(text);
        btnArrow = new JButton(arrowIcon);
        btnArrow.setPreferredSize(new Dimension(21, 21));
        btnArrow.setBorderPainted(true);
        btnArrow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popup.show(DropDownButton.this, 0, DropDownButton.this.getHeight());
            }
        });
    }

    public void addToToolBar(JToolBar tb) {
        tb.add(this);
        tb.add(btnArrow);
    }
}
