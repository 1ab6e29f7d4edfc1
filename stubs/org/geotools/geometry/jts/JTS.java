/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.JTS (GeoTools 2.x is not served): only identity
 * transforms exist (see CRS.findMathTransform).
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Geometry;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class JTS {

    private JTS() {
    }

    /** A copy of the geometry transformed by t. */
    public static Geometry transform(Geometry geom, MathTransform t) throws TransformException {
        // GeoTools applies any math transform; this stub passes only identity transforms.
        if (!t.isIdentity()) {
            throw new TransformException("Only identity transforms are available");
        }
        return (Geometry) geom.clone();
    }
}
