/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.map;

import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataAccess;
import org.geotools.data.FeatureSource;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.store.AbstractFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/** A map layer: a vector feature source or a raster reader, with a title. The style is not used. */
public class MapLayer {

    private final FeatureSource<SimpleFeatureType, SimpleFeature> featureSource;
    private final AbstractGridCoverage2DReader reader;
    private String title;

    @SuppressWarnings("unchecked")
    public MapLayer(FeatureSource featureSource, Object style) {
        this.featureSource = featureSource;
        this.reader = null;
    }

    /** A raster layer; its feature source only carries a schema with the raster CRS. */
    public MapLayer(final AbstractGridCoverage2DReader reader, Object style) {
        this.reader = reader;
        final SimpleFeatureType schema = new SimpleFeatureTypeImpl(String.valueOf(reader.getSource()),
                Collections.<AttributeDescriptor>singletonList(new GeometryDescriptorImpl("grid", Polygon.class, reader.getCrs())));
        this.featureSource = new AbstractFeatureSource() {
            public SimpleFeatureType getSchema() {
                return schema;
            }

            // Always empty in this stub, whereas GeoTools wraps the grid coverage reader as a
            // collection of one feature.
            public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() {
                return new ListFeatureCollection(schema, new ArrayList<SimpleFeature>());
            }

            public DataAccess<SimpleFeatureType, SimpleFeature> getDataStore() {
                return null;
            }

            @Override public ReferencedEnvelope getBounds() {
                Envelope2D e = reader.getOriginalEnvelope();
                return new ReferencedEnvelope(e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY(), reader.getCrs());
            }
        };
    }

    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource() {
        return featureSource;
    }

    /** The reader of a raster layer, null for a vector layer. */
    public AbstractGridCoverage2DReader getGridCoverageReader() {
        return reader;
    }

    /** Extent of the layer in its CRS, null when unknown or empty. */
    public ReferencedEnvelope getBounds() {
        try {
            return featureSource.getBounds();
        } catch (IOException ex) {
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
