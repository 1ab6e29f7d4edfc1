/*
 * Copies a string to the system clipboard as a StringSelection with this object as owner, and
 * reads it back through the string flavour. Reading never throws: an empty clipboard, content that
 * is not text, or any failure gives null, and a failure also prints one line to standard error.
 */
package org.altevex.gis.ui.utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Reads and writes plain text on the system clipboard.
 */
public class ClipboardManager implements ClipboardOwner {

    /**
     * AWT calls this when another owner replaces the contents; nothing here needs that notice.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    public void setSysClipboardContents(String str) {
        StringSelection sel = new StringSelection(str);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, this);
    }

    /**
     * Returns the clipboard text, or null when it holds nothing or no text.
     */
    public String getSysClipboardContents() {
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor)) return null;
            return (String) t.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            System.err.println("ClipboardManager.getSysClipboardContents - " + ex.toString());
            return null;
        }
    }
}
