/*
 * Stateless helpers for the dialogs: icons found on the classpath, a screen-centring call, file
 * filters matched by extension, and a file chooser built from them. Also number parsing that
 * returns a default instead of throwing, and date formatting in English.
 */
package org.altevex.gis.ui.utils;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Static UI helpers: classpath icons, window centring, file choosing with filters, lenient number
 * parsing and date formatting.
 */
public class UIUtils {

    /**
     * Loads an image from the classpath. A path without a leading "/" is taken relative to package
     * org.altevex.gis (e.g. "ui/img/arr_down.png"). Returns null when the image is missing.
     */
    public static ImageIcon createImageIcon(String path) {
        String abs = path.startsWith("/") ? path : "/org/altevex/gis/" + path;
        // An absolute name makes Class.getResource search from the classpath root instead of from
        // this class's package.
        URL url = UIUtils.class.getResource(abs);
        if (url == null) {
            System.err.println("UIUtils.createImageIcon - image not found: " + abs);
            return null;
        }
        return new ImageIcon(url);
    }

    public static void dlgToScreenCenter(Window w) {
        // A null reference component centres the window on the screen using its current size, so
        // call this after pack or setSize.
        w.setLocationRelativeTo(null);
    }

    /**
     * Filter that shows directories and files whose extension is one of exts, ignoring case.
     */
    public static FileFilter getFilterFor(final String[] exts, final String descr) {
        return new FileFilter() {
            public boolean accept(File f) {
                // Directories always pass; otherwise the chooser could not be used to move into
                // folders.
                if (f.isDirectory()) return true;
                String name = f.getName();
                int index = name.lastIndexOf('.');
                if (index < 0) return false;
                // Only the text after the last dot counts: "roads.tar.gz" gives "gz", and a name
                // with no dot is refused.
                String ext = name.substring(index + 1);
                for (String e : exts) {
                    if (e.equalsIgnoreCase(ext)) return true;
                }
                return false;
            }

            public String getDescription() {
                return descr;
            }
        };
    }

    /**
     * Shows an open (mode 1) or save (mode 2) file chooser with the given filters, the first one
     * selected. Returns the chosen file, or null on cancel.
     */
    public static File getPathTo(Component parent, String title, int mode, Vector<FileFilter> filters) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        if (filters != null && !filters.isEmpty()) {
            // When filters are given, the all-files choice is removed so only the listed filters
            // are offered.
            fc.setAcceptAllFileFilterUsed(false);
            for (FileFilter ff : filters) fc.addChoosableFileFilter(ff);
            fc.setFileFilter(filters.get(0));
        }
        // Any mode other than 2 shows the open dialog.
        int res = (mode == 2) ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
        return (res == JFileChooser.APPROVE_OPTION) ? fc.getSelectedFile() : null;
    }

    public static int strToInt(String s, int def) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2", an empty string or
            // null all give def.
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return def;
        }
    }

    public static double strToDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception ex) {
            return def;
        }
    }

    public static String getCurrentDateTime(String pattern) {
        return getDateTime(pattern, new Date());
    }

    /**
     * Formats d with a SimpleDateFormat pattern; a null date gives null.
     */
    public static String getDateTime(String pattern, Date d) {
        if (d == null) return null;
        // A new formatter on each call, as SimpleDateFormat is not thread-safe; Locale.ENGLISH
        // keeps month and day names in English whatever the default locale.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d);
    }
}
