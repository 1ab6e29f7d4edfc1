/*
 * Opens an ASCII grid, a GRASS grid and a PNG with a world file as raster sources. For each it
 * checks the type code, the type name and the layer list label. It then checks the messages for a
 * missing file and for files that cannot be read as rasters.
 */
package org.altevex.gis.data;

import static org.altevex.gis.TestData.file;
import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.altevex.gis.ui.prj.LayerListModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RasterMapDataSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gridsAndWorldImagesJoinAsRasterLayersOfTheirFormat() throws Exception {
        File dir = tmp.getRoot();
        File png = new File(dir, "photo.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // The world file gives 10 m pixels with the upper-left centre at (5, 25), so the 4 x 3
        // image covers 0..40 x 0..30, the same ground as asc and the GRASS grid.
        file(dir, "photo.pgw", "10\n0\n0\n-10\n5\n25\n");
        // The GRASS header gives the bounds and the size directly: 3 rows by 4 columns over 40 x
        // 30 makes 10 m cells. The * marks a no-data cell.
        File[] files = {asc(dir), file(dir, "depth2.grass", "north: 30\nsouth: 0\neast: 40\nwest: 0\nrows: 3\ncols: 4\n"
                + "1 2 3 4\n5 6 * 8\n1 1 1 1\n"), png};
        // For each file: the getType code, getTypeName, and the kind shown in the list label. Both
        // grid formats share code 20.
        Object[][] expected = {{20, "arcgrid", "grid"}, {20, "grass", "grid"}, {30, "worldimage", "world image"}};
        LayerListModel list = new LayerListModel();
        for (int i = 0; i < files.length; i++) {
            RasterMapDataSource ds = new RasterMapDataSource(files[i]);
            list.addRasterItem(ds);
            assertEquals(expected[i][0], ds.getType());
            assertEquals(expected[i][1], ds.getTypeName());
            assertEquals(files[i].getName() + " [ Raster layer (" + expected[i][2] + ") ] - " + files[i].getPath(),
                    list.getElementAt(i));
        }
    }

    @Test
    public void missingOrUnreadableFileIsReported() throws Exception {
        File missing = new File(tmp.getRoot(), "none.asc");
        try {
            new RasterMapDataSource(missing);
            fail();
        } catch (Exception ex) {
            assertEquals("RasterMapDataSource - File \"" + missing.getPath() + "\" doesn't exists!", ex.getMessage());
        }
        // A grid with a bad header, and a file of no raster type at all.
        for (File bad : new File[] {file(tmp.getRoot(), "bad.asc", "ncols four\n1 2\n"), file(tmp.getRoot(), "notes.txt", "1 2\n")}) {
            // bad.asc fails on a non-number in its header, and notes.txt is of no raster type.
            // Both give the generic initialization message, while the missing file's message names
            // its path.
            try {
                new RasterMapDataSource(bad);
                fail(bad.getName());
            } catch (Exception ex) {
                assertEquals("RasterMapDataSource - Error occured during initialization!", ex.getMessage());
            }
        }
    }
}
