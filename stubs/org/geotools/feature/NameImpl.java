/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature;

import org.opengis.feature.type.Name;

public class NameImpl implements Name {

    private final String localPart;

    public NameImpl(String localPart) {
        this.localPart = localPart;
    }

    public String getLocalPart() {
        return localPart;
    }

    @Override public boolean equals(Object o) {
        // Compares local parts only; GeoTools also compares the namespace.
        return o instanceof Name && localPart.equals(((Name) o).getLocalPart());
    }

    @Override public int hashCode() {
        return localPart.hashCode();
    }

    @Override public String toString() {
        return localPart;
    }
}
