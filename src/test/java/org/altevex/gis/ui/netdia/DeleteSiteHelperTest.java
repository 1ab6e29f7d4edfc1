/*
 * Builds a point layer of three sites with TestData.shp, plus the matching SiteInfo vector, and
 * checks DeleteSiteHelper against them. Deleting by index removes the feature from the layer and
 * the entry from the shared vector, and the remaining sites are given feature ids renumbered from
 * 1. The constructor refuses a missing layer or an empty site list, and an out-of-range index
 * deletes nothing.
 */
package org.altevex.gis.ui.netdia;

import static org.altevex.gis.TestData.UTM;
import static org.altevex.gis.TestData.shp;
import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.geotools.map.MapLayer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeleteSiteHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Sites A (1;1), B (2;2), C (3;3) in a site layer made like the network diagram's one. */
    private MapLayer sites(Vector<SiteInfo> out) throws Exception {
        Object[][] rows = new Object[3][];
        for (int i = 1; i <= 3; i++) {
            SiteInfo si = new SiteInfo();
            // For i = 1 to 3 this gives names A, B and C, coordinates "i;i" and feature ids
            // sites.1 to sites.3.
            si.setSiteName("ABC".substring(i - 1, i));
            si.setSiteCoords(i + ";" + i);
            si.setFeatureId("sites." + i);
            out.add(si);
            // Each row holds the WKT point, then the attribute values in the order of the schema
            // text below: name, type i, lon i and lat i.
            rows[i - 1] = new Object[] {"POINT(" + i + " " + i + ")", si.getSiteName(), i, (double) i, (double) i};
        }
        return map(shp(tmp.getRoot(), "sites", 1, UTM, "site_name:14:64,site_type:11,lon:13,lat:13", rows))
                .getMapData().getMapLayerByID("sites");
    }

    @Test
    public void deletedSiteLeavesTheLayerAndTheOthersGetTheirNewFids() throws Exception {
        Vector<SiteInfo> av = new Vector<>();
        MapLayer layer = sites(av);

        // Index 0 is A. Afterwards the returned vector and av both hold B and C, whose ids shift
        // from sites.2 and sites.3 down to sites.1 and sites.2.
        Vector<SiteInfo> left = new DeleteSiteHelper(layer, av).deleteSite(0);

        assertEquals("[B, C]", left.toString());
        assertEquals("sites.1 sites.2", left.get(0).getFeatureId() + " " + left.get(1).getFeatureId());
        assertEquals(2, av.size());
        assertEquals(2, layer.getFeatureSource().getFeatures().size());
    }

    private static String refused(MapLayer layer, Vector<SiteInfo> sites) {
        try {
            new DeleteSiteHelper(layer, sites);
            return null;
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void helperNeedsALayerAndSitesAndAnExistingIndex() throws Exception {
        Vector<SiteInfo> av = new Vector<>();
        MapLayer layer = sites(av);
        assertEquals("Map layer is not available!", refused(null, av));
        assertEquals("There are no available sites!", refused(layer, new Vector<>()));
        // Index 3 is one past the last site, so null comes back and all three features stay.
        assertNull(new DeleteSiteHelper(layer, av).deleteSite(3));
        assertEquals(3, layer.getFeatureSource().getFeatures().size());
    }
}
