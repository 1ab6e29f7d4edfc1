/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.data.store;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.FeatureSource;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/** Filtering and bounds of a simple feature source on top of getFeatures(). */
public abstract class AbstractFeatureSource implements FeatureSource<SimpleFeatureType, SimpleFeature> {

    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter filter) throws IOException {
        List<SimpleFeature> list = new ArrayList<SimpleFeature>();
        FeatureIterator<SimpleFeature> it = getFeatures().features();
        try {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                if (filter == null || filter.evaluate(f)) list.add(f);
            }
        } finally {
            it.close();
        }
        // Matching features are copied into a list when this is called, unlike GeoTools 2.x, whose
        // collection runs the query each time it is iterated.
        return new ListFeatureCollection(getSchema(), list);
    }

    public ReferencedEnvelope getBounds() throws IOException {
        Envelope env = new Envelope();
        FeatureIterator<SimpleFeature> it = getFeatures().features();
        try {
            while (it.hasNext()) {
                Geometry g = (Geometry) it.next().getDefaultGeometry();
                if (g != null) env.expandToInclude(g.getEnvelopeInternal());
            }
        } finally {
            it.close();
        }
        return env.isNull() ? null : new ReferencedEnvelope(env, getSchema().getCoordinateReferenceSystem());
    }
}
