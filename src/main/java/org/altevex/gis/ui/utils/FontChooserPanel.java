/*
 * Lets the user pick an installed font family, a style and a size, and shows each change at once
 * in a preview label. The controls start on the initial font, and every change rebuilds a font
 * from them for the preview. selectedFont changes only when the surrounding DlgContainer gets OK,
 * so Cancel or the close box leaves getSelectedFont returning the font the panel was made with.
 */
package org.altevex.gis.ui.utils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog pane picking a font family, style and size, with a preview of the current choice.
 */
public class FontChooserPanel extends JPanel implements DlgContainerItem {

    private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };
    /**
     * The size box is editable, so these are only suggestions; buildFont accepts any typed
     * positive integer.
     */
    private static final String[] SIZES = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36" };

    private JList lstFamily = new JList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private JComboBox cmbStyle = new JComboBox(STYLES);
    private JComboBox cmbSize = new JComboBox(SIZES);
    private JLabel lblPreview = new JLabel("AaBbYyZz 123", SwingConstants.CENTER);
    private Font selectedFont;

    /**
     * @param initial font shown first; null starts with Arial, plain, 12.
     */
    public FontChooserPanel(Font initial) {
        selectedFont = (initial != null) ? initial : new Font("Arial", Font.PLAIN, 12);

        Font arial12p = new Font("Arial", Font.PLAIN, 12);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(UiComponentBuilder.createTitledList("Font:", 250, arial12p, lstFamily, 250, 150,
                ListSelectionModel.SINGLE_SELECTION));
        add(Box.createVerticalStrut(10));
        add(UiComponentBuilder.createTitledComboBox("Style:", 80, arial12p, cmbStyle, 170, 0));
        add(Box.createVerticalStrut(5));
        cmbSize.setEditable(true);
        add(UiComponentBuilder.createTitledComboBox("Size:", 80, arial12p, cmbSize, 170, 0));
        add(Box.createVerticalStrut(10));
        lblPreview.setBorder(BorderFactory.createTitledBorder("Preview"));
        lblPreview.setPreferredSize(new Dimension(250, 60));
        add(lblPreview);

        // If the initial family is not among the installed names, nothing is selected, and
        // buildFont then keeps that family from selectedFont.
        lstFamily.setSelectedValue(selectedFont.getFamily(), true);
        // The font style values 0 to 3 match the indices of STYLES, so the style serves directly
        // as the index.
        cmbStyle.setSelectedIndex(selectedFont.getStyle());
        // The size is set as text to match the SIZES entries; because the box is editable, a size
        // that is not listed, such as 13, is still shown.
        cmbSize.setSelectedItem(String.valueOf(selectedFont.getSize()));
        lblPreview.setFont(selectedFont);

        // Listeners are added only after the initial selection, so setting up the controls does
        // not fire updatePreview.
        lstFamily.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updatePreview();
            }
        });
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updatePreview();
            }
        };
        cmbStyle.addActionListener(al);
        cmbSize.addActionListener(al);
    }

    /**
     * Builds the font from the current choice. An unselected family or a size that is not a
     * positive integer keeps the value of the previous font.
     */
    private Font buildFont() {
        String family = (String) lstFamily.getSelectedValue();
        if (family == null) family = selectedFont.getFamily();
        // A typed "abc", "0" or "-2" gives a size of zero or less and falls back, so with a
        // 12-point previous font, "abc" keeps size 12.
        int size = UIUtils.strToInt(String.valueOf(cmbSize.getSelectedItem()), -1);
        if (size <= 0) size = selectedFont.getSize();
        // The style indices 0..3 are Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC.
        return new Font(family, cmbStyle.getSelectedIndex(), size);
    }

    private void updatePreview() {
        lblPreview.setFont(buildFont());
    }

    public Font getSelectedFont() {
        return selectedFont;
    }

    public JPanel getContentPane() {
        return this;
    }

    public boolean handleOkAction() {
        // Only here is the built font kept; changes to the preview alone never reach selectedFont.
        selectedFont = buildFont();
        return true;
    }

    public boolean handleCancelAction() {
        return true;
    }
}
