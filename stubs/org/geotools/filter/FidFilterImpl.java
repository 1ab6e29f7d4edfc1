/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.filter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.opengis.filter.Id;
import org.opengis.feature.simple.SimpleFeature;

/** Passes the features whose id is in the given set. */
public class FidFilterImpl implements Id {

    private final Set<String> fids;

    public FidFilterImpl(Collection<String> fids) {
        this.fids = new LinkedHashSet<String>(fids);
    }

    public Set<String> getIDs() {
        return fids;
    }

    public boolean evaluate(Object object) {
        return object instanceof SimpleFeature && fids.contains(((SimpleFeature) object).getID());
    }
}
