/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/** Builds features of one type from values given in schema order. */
public class SimpleFeatureBuilder {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final SimpleFeatureType type;
    private final List<Object> values = new ArrayList<Object>();

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
    }

    /** Adds the value of the next attribute. */
    public void add(Object value) {
        values.add(value);
    }

    /** Builds the feature and resets the builder; a null id makes a fresh one. */
    public SimpleFeature buildFeature(String id) {
        // A null id yields a counter-based id here, while GeoTools makes a random unique one.
        if (id == null) id = "newfeature" + NEXT_ID.getAndIncrement();
        SimpleFeature f = new SimpleFeatureImpl(values, type, id);
        values.clear();
        return f;
    }
}
