/*
 * Builds tiny shapefile and grid fixtures and wraps files into a MapController the same way a
 * project's layer list does. It also offers two Swing helpers. find walks a component tree. shown
 * uses find from a watcher thread to catch and close the option pane an action opens, so a test
 * can check a dialog's message without anyone clicking it.
 */
package org.altevex.gis;

import com.decerns.gislib2.MapController;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.prj.LayerListModel;

/** Small maps for the tests of single classes (TestData has the data of whole jobs), and Swing helpers. */
public final class TestMaps {

    /** parcels.shp (UTM): three 10 m squares over [0,20]x[0,20]; ID, NAME (B, A, A), AREA (3, 12, 0.5). */
    public static File parcels(File dir) throws Exception {
        // NAME holds B, A, A, so a query on NAME = 'A' matches parcels.2 and parcels.3. The AREA
        // values are plain attributes and do not follow the geometry, since each square is 100 m².
        return TestData.shp(dir, "parcels", 3, TestData.UTM, "ID:11,NAME:14:20,AREA:13",
                new Object[] {"POLYGON((0 0,10 0,10 10,0 10,0 0))", 1, "B", 3.0},
                new Object[] {"POLYGON((10 0,20 0,20 10,10 10,10 0))", 2, "A", 12.0},
                new Object[] {"POLYGON((0 10,10 10,10 20,0 20,0 10))", 3, "A", 0.5});
    }

    /** depth.asc: 4 x 3 cells of 10 m from (0,0), values 1..7 and no-data cells. */
    public static File asc(File dir) throws Exception {
        // Rows run north to south, so the southern row holds the second no-data cell and three 1s.
        // The grid spans 0..40 x 0..30.
        return TestData.file(dir, "depth.asc", "ncols 4\nnrows 3\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value -9999\n"
                + "1 2 3 4\n5 6 7 -9999\n-9999 1 1 1\n");
    }

    /** A map holding the files' layers as a new project gets them from its layer list; the first is active. */
    public static MapController map(File... files) throws Exception {
        LayerListModel list = new LayerListModel();
        MapController mc = new MapController();
        for (File f : files) {
            // Only the .shp suffix selects a vector source; every other file is opened as a
            // raster.
            if (f.getName().endsWith(".shp")) list.addShapeItem(new ShapeMapDataSource(f));
            else list.addRasterItem(new RasterMapDataSource(f));
            // The layer just added is the last item in the list, so the map receives the layers in
            // the order of files.
            mc.getMapData().addMapLayer(list.getMapLayerAt(list.getSize() - 1));
        }
        // Index 0 makes the first file's layer the active one.
        mc.setActiveLayerName(0);
        return mc;
    }

    /** The components of that class inside c, in tree order. */
    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The search is pre-order: a match is added before its own children are searched, which
        // gives tree order.
        for (java.awt.Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(find((Container) k, type));
        }
        return out;
    }

    /** Runs the action; returns the message of the option pane it showed, which is closed, or null. */
    public static String shown(Runnable action) throws InterruptedException {
        // A one-element array, so the lambda can set the message; once it is non-null, the
        // watcher's loop also ends.
        String[] msg = new String[1];
        Thread closer = new Thread(() -> {
            try {
                while (msg[0] == null) {
                    for (Window w : Window.getWindows().clone()) {
                        // Only showing windows are searched, so a disposed window that is still
                        // listed is not matched again.
                        List<JOptionPane> p = w.isShowing() ? find(w, JOptionPane.class) : List.of();
                        if (!p.isEmpty()) {
                            msg[0] = String.valueOf(p.get(0).getMessage());
                            // Disposal runs on the event thread; disposing the pane's window ends
                            // the blocking show call inside action.run.
                            SwingUtilities.invokeLater(w::dispose);
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException ex) {
            }
        });
        closer.start();
        action.run();
        // If no pane appeared, the interrupt ends the watcher: a sleep in progress throws, and the
        // set flag makes the next sleep throw at once. join ensures msg[0] is read only after the
        // watcher has stopped.
        closer.interrupt();
        closer.join();
        return msg[0];
    }
}
