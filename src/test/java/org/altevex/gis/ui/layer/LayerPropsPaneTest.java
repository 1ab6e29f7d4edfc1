/*
 * Adds one shape or raster source from the TestMaps fixtures to a LayerListModel, builds the
 * properties pane for its first layer, and compares the pane's whole text with one expected page.
 * The page helper turns every run of whitespace, including the line breaks between sections, into
 * one space, so each expected page can be written as a single string.
 */
package org.altevex.gis.ui.layer;

import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JEditorPane;

import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.prj.LayerListModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayerPropsPaneTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The page as the user reads it. */
    private static String page(LayerListModel list) throws Exception {
        // Takes the first JEditorPane found inside the pane. Index 0 of the list is the layer each
        // test has just added.
        JEditorPane ed = find(new LayerPropsPane(list.getMapDataSourceAt(0), list.getMapLayerAt(0)), JEditorPane.class).get(0);
        return ed.getDocument().getText(0, ed.getDocument().getLength()).replaceAll("\\s+", " ").trim();
    }

    @Test
    public void vectorLayerPageShowsTypeSourceCrsBoundsAndAttributes() throws Exception {
        File f = parcels(tmp.getRoot());
        LayerListModel list = new LayerListModel();
        list.addShapeItem(new ShapeMapDataSource(f));

        // The bounds 0 to 20 and the ID, NAME and AREA attributes come from the parcels fixture.
        // The CRS text is read back from the list, not written out.
        assertEquals("parcels Polygon layer Loaded from shape file: " + f.getPath()
                + " Coordinate reference system (CRS): " + list.getCRSAsWkt()
                + " Layer bounds: [0.0 : 20.0, 0.0 : 20.0] Attributes: ID Integer NAME String AREA Double", page(list));
    }

    @Test
    public void gridLayerPageShowsGridDimensionAndBoundingBox() throws Exception {
        File f = asc(tmp.getRoot());
        LayerListModel list = new LayerListModel();
        list.addRasterItem(new RasterMapDataSource(f));

        assertEquals("depth.asc Raster layer (grid) Loaded from raster file (arcgrid or grass grid): " + f.getPath()
                + " Raster details: Grid dimension is 4 x 3 Bounding box: [0.0 : 40.0, 0.0 : 30.0]", page(list));
    }
}
