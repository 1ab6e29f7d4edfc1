/*
 * Static helpers that build a small BorderLayout panel pairing a title JLabel, 21 px high at the
 * given width, with a Swing control. The caller creates the control, and each helper overwrites
 * that control's font and preferred size before placing it. The helpers take an align flag (the
 * list helper always puts its title on top). Under BorderLayout a WEST title adds its width to the
 * control's, while a NORTH title adds its height. For example, titlew 100 and txtw 200 give a
 * 300x25 panel when align is 0, and a 200x46 panel (21 + 25) otherwise.
 */
package org.altevex.gis.ui.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UiComponentBuilder {

	/**
	 * Builds a section header: a titled label underlined across the panel's full width, used to
	 * separate groups of fields.
	 */
	public static JPanel createGroupHeader(String title, int w, Font font) {
		JPanel header = new JPanel(new BorderLayout());

		JLabel label = new JLabel(title);
		label.setFont(font);
		label.setPreferredSize(new Dimension(w, 21));
		header.add(label, BorderLayout.CENTER);

		// Matte insets are top, left, bottom, right, so (0, 0, 1, 0) draws only a one-pixel dark
		// gray line under the title.
		header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.DARK_GRAY));

		return header;
	}

	/**
	 * Same labelled panel as the group header but without the underline, for plain text rows.
	 */
	public static JPanel createTxtLabel(String text, int w, Font font) {
		JPanel pane = new JPanel(new BorderLayout());

		JLabel label = new JLabel(text);
		label.setFont(font);
		label.setPreferredSize(new Dimension(w, 21));
		pane.add(label, BorderLayout.CENTER);

		return pane;
	}

	// align == 0 puts the title left of the field, any other value puts it above
	public static JPanel createTitledTextField(String title, int titlew, Font titlef,
			JTextField txt, int txtw, int align) {
		JPanel pane = new JPanel(new BorderLayout());

		JLabel label = new JLabel(title);
		label.setFont(titlef);
		label.setPreferredSize(new Dimension(titlew, 21));

		// The caller's font on the field is replaced unconditionally with Arial 12, and its height
		// is fixed at 25 px, taller than the 21 px title.
		txt.setFont(new Font("Arial", Font.PLAIN, 12));
		txt.setPreferredSize(new Dimension(txtw, 25));

		if (align == 0) {
			pane.add(label, BorderLayout.WEST);
			pane.add(txt, BorderLayout.CENTER);
		} else {
			pane.add(label, BorderLayout.NORTH);
			pane.add(txt, BorderLayout.CENTER);
		}

		return pane;
	}

	/**
	 * Combo-box counterpart of the titled text field, with the same font and 25 px height
	 * overrides and the same align rule.
	 */
	public static JPanel createTitledComboBox(String title, int titlew, Font titlef,
			JComboBox cmb, int cmbw, int align) {
		JPanel pane = new JPanel(new BorderLayout());

		JLabel label = new JLabel(title);
		label.setFont(titlef);
		label.setPreferredSize(new Dimension(titlew, 21));

		cmb.setFont(new Font("Arial", Font.PLAIN, 12));
		cmb.setPreferredSize(new Dimension(cmbw, 25));

		if (align == 0) {
			pane.add(label, BorderLayout.WEST);
			pane.add(cmb, BorderLayout.CENTER);
		} else {
			pane.add(label, BorderLayout.NORTH);
			pane.add(cmb, BorderLayout.CENTER);
		}

		return pane;
	}

	/**
	 * The title here always sits above the list, since there is no align parameter.
	 */
	public static JPanel createTitledList(String title, int titlew, Font titlef,
			JList lst, int lstw, int lsth, int selmode) {
		JPanel pane = new JPanel(new BorderLayout());

		JLabel label = new JLabel(title);
		label.setFont(titlef);
		label.setPreferredSize(new Dimension(titlew, 21));

		// selmode is handed straight to the list's selection model, so it should be one of the
		// ListSelectionModel mode constants.
		lst.getSelectionModel().setSelectionMode(selmode);
		lst.setFont(new Font("Arial", Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(lst);
		// The size goes on the scroll pane, not the list, so lstw and lsth bound the visible
		// viewport and longer lists scroll.
		scroll.setPreferredSize(new Dimension(lstw, lsth));

		pane.add(label, BorderLayout.NORTH);
		pane.add(scroll, BorderLayout.CENTER);

		return pane;
	}

	/**
	 * Like the titled text field, except that the area is wrapped in a scroll pane and the given
	 * width and height apply to that pane.
	 */
	public static JPanel createTitledTextArea(String title, int titlew, Font titlef,
			JTextArea ta, int taw, int tah, int align) {
		JPanel pane = new JPanel(new BorderLayout());

		JLabel label = new JLabel(title);
		label.setFont(titlef);
		label.setPreferredSize(new Dimension(titlew, 21));

		ta.setFont(new Font("Arial", Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(ta);
		scroll.setPreferredSize(new Dimension(taw, tah));

		if (align == 0) {
			pane.add(label, BorderLayout.WEST);
			pane.add(scroll, BorderLayout.CENTER);
		} else {
			pane.add(label, BorderLayout.NORTH);
			pane.add(scroll, BorderLayout.CENTER);
		}

		return pane;
	}

	public static JPanel createTitledTxtFieldWithButton(String title, int titlew, Font titlef,
			JTextField txt, int txtw, int align, JButton btn) {
		JPanel pane = new JPanel(new BorderLayout());

		JLabel label = new JLabel(title);
		label.setFont(titlef);
		label.setPreferredSize(new Dimension(titlew, 21));

		txt.setFont(new Font("Arial", Font.PLAIN, 12));
		txt.setPreferredSize(new Dimension(txtw, 25));

		// Only text, font and an 80x25 size are set on the button, so any click behaviour must
		// already be attached by the caller.
		btn.setText(" ... ");
		btn.setFont(new Font("Arial", Font.BOLD, 11));
		btn.setPreferredSize(new Dimension(80, 25));

		if (align == 0) {
			pane.add(label, BorderLayout.WEST);

			pane.add(txt, BorderLayout.CENTER);
			pane.add(btn, BorderLayout.EAST);
		} else {
			pane.add(label, BorderLayout.NORTH);

			// The nested panel groups field and button into one row, so that row occupies the
			// centre below the title as a single unit.
			JPanel subpane = new JPanel(new BorderLayout());

			subpane.add(txt, BorderLayout.CENTER);
			subpane.add(btn, BorderLayout.EAST);

			pane.add(subpane, BorderLayout.CENTER);
		}

		return pane;
	}
}
