/*
 * Keeps a list of directories in which resources are searched and stores it as one
 * semicolon-joined value under the RESPATHS key of a properties file in the user's home directory.
 * The pane loads that file into its list when built, lets the user add, replace and delete
 * directories, and writes the list back only when handleOkAction runs; Cancel writes nothing. The
 * static methods read and write the same file directly, so addPath and searchResourcePath work
 * without a pane, and searchResourcePath tries the stored directories last, after the plain file
 * name and the class path.
 */
package org.altevex.gis.ui.prj;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.altevex.gis.MainFrame;
import org.altevex.gis.ui.utils.DlgContainerItem;

public class SettingsPane extends JPanel implements DlgContainerItem {
    private JList lstPaths = new JList();
    private Font tahoma12b = new Font("Tahoma", Font.BOLD, 12);
    private Font tahoma12p = new Font("Tahoma", Font.PLAIN, 12);

    public SettingsPane() {
        guiInit();
    }

    private void guiInit() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 10));

        JLabel label = new JLabel("Paths For Resources Searching:");
        label.setFont(tahoma12p);
        label.setPreferredSize(new Dimension(175, 21));
        add(label, BorderLayout.NORTH);

        // The list is read from the file once here; later changes made to the file through addPath
        // do not appear in an open pane.
        lstPaths.setModel(createPathsListModel());
        lstPaths.setFont(new Font("Arial", Font.PLAIN, 12));
        lstPaths.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(lstPaths);
        scroll.setPreferredSize(new Dimension(400, 250));
        add(scroll);

        Dimension d_80x25 = new Dimension(80, 25);
        JPanel btnsPane = new JPanel();
        btnsPane.setLayout(new BoxLayout(btnsPane, BoxLayout.LINE_AXIS));
        JButton btnAddPath = new JButton("Add...");
        btnAddPath.setFont(tahoma12p);
        btnAddPath.setMinimumSize(d_80x25);
        btnAddPath.setMaximumSize(d_80x25);
        btnAddPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleAddPathAction();
            }
        });
        btnsPane.add(btnAddPath);
        JButton btnEditPath = new JButton("Edit...");
        btnEditPath.setFont(tahoma12p);
        btnEditPath.setMinimumSize(d_80x25);
        btnEditPath.setMaximumSize(d_80x25);
        btnEditPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleEditPathAction();
            }
        });
        btnsPane.add(btnEditPath);
        JButton btnDeletePath = new JButton("Delete");
        btnDeletePath.setFont(tahoma12p);
        btnDeletePath.setMinimumSize(d_80x25);
        btnDeletePath.setMaximumSize(d_80x25);
        btnDeletePath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleDeletePathAction();
            }
        });
        btnsPane.add(btnDeletePath);
        add(btnsPane, BorderLayout.SOUTH);
    }

    /**
     * A missing file, a missing key or only empty entries all make loadPaths return null, which
     * gives an empty model.
     */
    private DefaultListModel createPathsListModel() {
        DefaultListModel lmodel = new DefaultListModel();

        ArrayList<String> vecPaths = loadPaths();
        if (vecPaths == null || vecPaths.size() <= 0) {
            return lmodel;
        }

        for (String path : vecPaths) {
            lmodel.addElement(path);
        }
        return lmodel;
    }

    private void handleAddPathAction() {
        JFileChooser dialog = new JFileChooser();
        dialog.setDialogTitle("Select Path");
        dialog.setAcceptAllFileFilterUsed(true);
        dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int retVal = dialog.showOpenDialog(this);
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            // Canonical form makes different spellings of one directory, such as "/data/../maps"
            // and "/maps", compare equal in the duplicate check; getCanonicalPath can throw an
            // IOException, which is only logged.
            String path = dialog.getSelectedFile().getCanonicalPath();

            // search for duplicates:
            Object[] elems = ((DefaultListModel)lstPaths.getModel()).toArray();
            // A directory already in the list is ignored without a message.
            for (Object elem : elems) {
                String strElem = (String)elem;
                if (strElem.equals(path)) {
                    return;
                }
            }
            ((DefaultListModel)lstPaths.getModel()).addElement(path);
        }
        catch (Exception ex) {
            System.err.println("PrjConigPane.handleAddPathAction - " + ex.toString());
        }
    }

    private void handleEditPathAction() {
        int indx = lstPaths.getSelectedIndex();
        if (indx < 0) {
            return;
        }

        DefaultListModel lmodel = (DefaultListModel) lstPaths.getModel();
        String path = (String)lmodel.getElementAt(indx);

        // The chooser opens at the selected entry's directory.
        JFileChooser dialog = new JFileChooser(path);
        dialog.setDialogTitle("Select Path");
        dialog.setAcceptAllFileFilterUsed(true);
        dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int retVal = dialog.showOpenDialog(this);
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            // The entry is replaced at the same index, keeping list order; no duplicate check is
            // made here.
            String newPath = dialog.getSelectedFile().getCanonicalPath();
            ((DefaultListModel)lstPaths.getModel()).set(indx, newPath);
        }
        catch (Exception ex) {
            System.err.println("PrjConigPane.handleEditPathAction - " + ex.toString());
        }
    }

    private void handleDeletePathAction() {
        int indx = lstPaths.getSelectedIndex();
        if (indx < 0) {
            return;
        }

        // Only OK removes the entry; Cancel or closing the dialog leaves it.
        int answer = JOptionPane.showConfirmDialog(this, "Do you really want to delete the selected path?", "Warning", JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }

        DefaultListModel lmodel = (DefaultListModel) lstPaths.getModel();
        lmodel.remove(indx);
    }

    /**
     * Gives null instead of an empty list when nothing is listed; savePaths treats null like an
     * empty list and stores an empty RESPATHS value.
     */
    private ArrayList<String> getAvPaths() {
        DefaultListModel lmodel = (DefaultListModel)lstPaths.getModel();
        Object[] elems = lmodel.toArray();
        if (elems == null || elems.length <= 0) {
            return null;
        }

        ArrayList<String> vec = new ArrayList<String>();
        for (Object elem : elems) {
            String s = (String)elem;
            vec.add(s);
        }
        return vec;
    }

    public JPanel getContentPane() {
        return this;
    }

    /**
     * The file is written only here, with the list as it is when OK is pressed; a write failure
     * shows a warning and returns false.
     */
    public boolean handleOkAction() {
        ArrayList<String> paths = getAvPaths();
        if (!savePaths(paths)) {
            JOptionPane.showMessageDialog(this, "Error saving the paths!", "Error", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    public boolean handleCancelAction() {
        return true;
    }

    /**
     * Appends one path to the stored file without a pane; blank input is ignored, and the
     * comparison is exact text, so "/maps" and "/maps/" would both be stored. The savePaths result
     * is not checked, so a failed write is only logged.
     */
    public static void addPath(String path) {
        if (path == null || path.trim().length() <= 0) {
            return;
        }

        ArrayList<String> paths = loadPaths();
        if (paths != null) {
            // search for duplicates:            
            for(String s : paths) {
                if (s.equals(path)) {
                    return;
                }
            }
        }
        else {
            // A missing or unreadable file starts a new list, and saving it then creates the file.
            paths = new ArrayList<String>();
        }

        paths.add(path);
        savePaths(paths);
    }

    /**
     * Joins the paths with ';', for example ["/a", "/b"] becomes "/a;/b". A path containing ';' is
     * read back as two entries. Returns false when the file cannot be written.
     */
    public static boolean savePaths(ArrayList<String> paths) {
        String strPaths = "";
        if (paths != null) {
            for (int i = 0; i < paths.size(); i++) {
                if (i > 0) {
                    strPaths += ";";
                }
                strPaths = strPaths + paths.get(i);
            }
        }

        Properties props = new Properties();
        try {
            props.setProperty("RESPATHS", strPaths);

            // Only RESPATHS is put into props, so the written file holds only that key.
            String path = System.getProperty("user.home") + File.separator + "properties.properties";
            File f = new File(path);
            try (FileOutputStream out = new FileOutputStream(f)) {
                props.store(out, null);
            }
            return true;
        }
        catch (Exception ex) {
            System.err.println("SettingsPane.savePaths - "+ex.toString());
            return false;
        }
    }

    /**
     * Returns null, not an empty list, when the file is missing or unreadable (the exception is
     * logged), when RESPATHS is absent, or when it holds no non-empty entry.
     */
    public static ArrayList<String> loadPaths() {
        Properties props = new Properties();
        try {
            String path = System.getProperty("user.home") + File.separator + "properties.properties";
            File f = new File(path);
            try (FileInputStream in = new FileInputStream(f)) {
                props.load(in);
            }

            String strPaths = props.getProperty("RESPATHS");
            if (strPaths == null) {
                return null;
            }

            // For example "/a;;/b;" splits into "/a", "", "/b" (split drops trailing empty
            // strings), and the empty middle entry is skipped, leaving ["/a", "/b"].
            String[] arr = strPaths.split(";");
            ArrayList<String> paths = new ArrayList<String>();
            for (String s : arr) {
                // an empty stored list splits into a single empty entry
                if (s.length() > 0) {
                    paths.add(s);
                }
            }
            if (paths.size() > 0) {
                return paths;
            }
        }
        catch (Exception ex) {
            System.err.println("SettingsPane.loadPaths - " + ex.toString());
        }
        return null;
    }

    /**
     * Resolves a name to a file URI string by trying, in order, the name as a file path (absolute
     * or relative to the working directory), a class-path resource relative to MainFrame, and the
     * name under each stored directory in list order; the first existing file wins, otherwise
     * null.
     */
    public static String searchResourcePath(String fname) {
        if (fname == null || fname.trim().length() <= 0) {
            return null;
        }

        try {
            File f = new File(fname);
            if (f.exists()) {
                return f.toURI().toString();
            }

            // Class.getResource resolves a name without a leading "/" against MainFrame's package
            // and one with it against the class-path root.
            URL url = MainFrame.class.getResource(fname);
            // Only a resource on the file system can be returned as a file; one inside a jar is
            // skipped.
            if (url != null && "file".equals(url.getProtocol())) {
                // url.toURI can throw URISyntaxException; it is caught below and the whole search
                // returns null without trying the stored directories.
                f = new File(url.toURI());
                if (f.exists()) {
                    return f.toURI().toString();
                }
            }

            ArrayList<String> paths = SettingsPane.loadPaths();
            if (paths != null) {                
                for (String path : paths) {
                    // The name is appended with the platform separator, so "icons/a.png" under
                    // "/maps" becomes "/maps/icons/a.png" on Unix-like systems.
                    f = new File(path + File.separator + fname);
                    if (f.exists()) {
                        return f.toURI().toString();
                    }
                }
            }
        }
        catch (Exception ex) {
            System.err.println("SettingsPane.searchResourcePath - " + ex.toString());
        }
        return null;
    }
}
