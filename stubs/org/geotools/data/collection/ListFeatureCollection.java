/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.data.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/** Features of one type held in a list. */
public class ListFeatureCollection implements FeatureCollection<SimpleFeatureType, SimpleFeature> {

    private final SimpleFeatureType schema;
    private final List<SimpleFeature> features;

    public ListFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
        this.schema = schema;
        // The list is copied, so later changes to the caller's list do not show here, whereas
        // GeoTools' ListFeatureCollection wraps the given list itself.
        this.features = new ArrayList<SimpleFeature>(features);
    }

    public SimpleFeatureType getSchema() {
        return schema;
    }

    public int size() {
        return features.size();
    }

    public FeatureIterator<SimpleFeature> features() {
        final Iterator<SimpleFeature> it = features.iterator();
        return new FeatureIterator<SimpleFeature>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public SimpleFeature next() {
                return it.next();
            }

            public void close() {
            }
        };
    }
}
