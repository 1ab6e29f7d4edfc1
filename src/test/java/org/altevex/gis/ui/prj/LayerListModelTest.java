/*
 * Tests how LayerListModel lists shapefile and raster sources and which ones it refuses. The first
 * layer's CRS becomes the map's CRS. A later layer with the same id, or with another or a missing
 * CRS, is refused with a fixed exception message and is not added. When the layers have no CRS,
 * the model reports a local map instead of WKT.
 */
package org.altevex.gis.ui.prj;

import static org.altevex.gis.TestData.UTM;
import static org.altevex.gis.TestData.shp;
import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import java.io.File;

import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayerListModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns null when the source was added and the exception message when it was refused, so
     * tests compare messages directly. A successful call really adds the layer to the model.
     */
    private static String refused(LayerListModel m, File shp) throws Exception {
        try {
            m.addShapeItem(new ShapeMapDataSource(shp));
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void shapefileIsListedByLayerIdTypeAndPathAndFixesTheMapCrs() throws Exception {
        File f = parcels(tmp.getRoot());
        LayerListModel m = new LayerListModel();
        m.addShapeItem(new ShapeMapDataSource(f));

        // An entry's text is the layer id, its geometry type in brackets, and the file path.
        assertEquals("parcels [ Polygon layer ] - " + f.getPath(), m.getElementAt(0));
        assertFalse(m.isLocalCRS());
        assertEquals(m.getMapLayerAt(0).getFeatureSource().getSchema().getCoordinateReferenceSystem().toWKT(),
                m.getCRSAsWkt());
    }

    @Test
    public void sameLayerIdOrAnotherCrsIsRefused() throws Exception {
        LayerListModel m = new LayerListModel();
        m.addShapeItem(new ShapeMapDataSource(parcels(tmp.getRoot())));

        // This copy of parcels sits in a fresh folder, so only its layer id matches. The refusal
        // shows the id, not the path, decides duplicates.
        assertEquals("LayerListModel.addItem: Layer \"parcels\" already loaded to the list!",
                refused(m, parcels(tmp.newFolder())));
        String crsMsg = "LayerListModel.addItem: Layer's CRS is incorrect! All layers must have the same CRS!";
        // A geographic WGS 84 layer differs from the UTM CRS of parcels and is refused.
        assertEquals(crsMsg, refused(m, shp(tmp.getRoot(), "wgs", 1, "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\","
                + "SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]",
                "LABEL:14:10")));
        // A layer with no CRS is refused as well once the list holds a layer that has one.
        assertEquals(crsMsg, refused(m, shp(tmp.getRoot(), "nocrs", 1, null, "LABEL:14:10")));
        // Both refused sources left no entry behind.
        assertEquals(1, m.getSize());
        // A new id with the same UTM CRS is accepted.
        assertNull(refused(m, shp(tmp.getRoot(), "roads", 2, UTM, "ROAD:14:10")));
    }

    @Test
    public void layersWithoutCrsMakeALocalMap() throws Exception {
        LayerListModel m = new LayerListModel();
        m.addShapeItem(new ShapeMapDataSource(shp(tmp.getRoot(), "nocrs", 1, null, "LABEL:14:10")));
        // A raster from asc(...) is accepted next to a shapefile without a CRS.
        m.addRasterItem(new RasterMapDataSource(asc(tmp.getRoot())));

        assertEquals(2, m.getSize());
        assertTrue(m.isLocalCRS());
        // For a local map, getCRSAsWkt returns this fixed description instead of WKT.
        assertEquals("Local CRS (Coordinate Reference System)", m.getCRSAsWkt());
    }
}
