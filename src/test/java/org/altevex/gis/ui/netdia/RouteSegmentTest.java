/*
 * Checks that RouteSegment.addRouteSegmentsToLayer writes each segment into a shapefile layer as a
 * straight two-point line carrying the names of both end sites, and that a batch holding a segment
 * without an end site adds nothing at all.
 */
package org.altevex.gis.ui.netdia;

import static org.altevex.gis.TestData.UTM;
import static org.altevex.gis.TestData.shp;
import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapLayer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;

public class RouteSegmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a site from a name and its coordinates written as "x;y". The expected geometry below
     * shows "1;2" ending up as the point (1 2).
     */
    private static SiteInfo site(String name, String coords) {
        SiteInfo si = new SiteInfo();
        si.setSiteName(name);
        si.setSiteCoords(coords);
        return si;
    }

    @Test
    public void segmentIsWrittenAsAStraightLineAndABatchWithAnIncompleteOneIsDropped() throws Exception {
        // Creates a temporary "routes" shapefile with two site-name attributes, opens it in a map,
        // and takes its layer by that id.
        MapLayer layer = map(shp(tmp.getRoot(), "routes", 2, UTM, "from_site:14:64,to_site:14:64"))
                .getMapData().getMapLayerByID("routes");
        SiteInfo a = site("A", "1;2"), b = site("B", "5;7");
        RouteSegment.addRouteSegmentsToLayer(layer, new Vector<>(Arrays.asList(new RouteSegment(a, b))));
        // The second batch holds a valid (b, a) segment and a segment whose end is null. The
        // assertion shows that the valid one is not written either.
        RouteSegment.addRouteSegmentsToLayer(layer, new Vector<>(Arrays.asList(new RouteSegment(b, a),
                new RouteSegment(a, null))));

        String routes = "";
        FeatureIterator<SimpleFeature> it = layer.getFeatureSource().getFeatures().features();
        while (it.hasNext()) {
            SimpleFeature f = it.next();
            // Each feature adds its WKT geometry and both site names, ending with ';'. The
            // expected string therefore also proves there is exactly one feature.
            routes += f.getDefaultGeometry() + " " + f.getAttribute("from_site") + " " + f.getAttribute("to_site") + ";";
        }
        it.close();
        assertEquals("MULTILINESTRING ((1 2, 5 7)) A B;", routes);
    }
}
