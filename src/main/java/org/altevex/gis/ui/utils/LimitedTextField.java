/*
 * Caps the length inside the document itself, so typing, pasting and setText are all cut to
 * maxChars characters. With maxChars 5 and 3 characters present, pasting "abcd" inserts only "ab";
 * with 5 present, any insertion is dropped whole.
 */
package org.altevex.gis.ui.utils;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that holds at most maxChars characters; input past the limit is dropped.
 */
public class LimitedTextField extends JTextField {

    public LimitedTextField(final int maxChars) {
        setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null) return;
                int room = maxChars - getLength();
                if (room <= 0) return;
                super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
            }
        });
    }
}
