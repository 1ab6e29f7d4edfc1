/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.filter.identity;

import org.opengis.filter.identity.FeatureId;

public class FeatureIdImpl implements FeatureId {

    private final String id;

    public FeatureIdImpl(String id) {
        // A null id is kept here, while GeoTools' constructor throws for it.
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override public boolean equals(Object o) {
        return o instanceof FeatureId && id.equals(((FeatureId) o).getID());
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public String toString() {
        return id;
    }
}
