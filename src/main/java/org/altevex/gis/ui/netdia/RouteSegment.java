/*
 * Pairs a source and a destination site, and turns routes into line features on a map layer. A
 * straight segment becomes a two-point line from the source coordinates to the destination
 * coordinates; a complex route becomes one line through a list of points. In both cases the
 * geometry is a MultiLineString that wraps a single LineString, with the layer CRS's EPSG code as
 * its SRID. Values go into the feature builder in schema order as geometry, source name,
 * destination name, so the layer schema is expected to list them in that order. The static add
 * methods write the built features to the layer and log any exception to stderr instead of
 * throwing it.
 */
package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.utils.GisUtils;
import com.decerns.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class RouteSegment
{
  private SiteInfo sourceSite = null;
  private SiteInfo destinationSite = null;

  public RouteSegment(SiteInfo from, SiteInfo to)
  {
    sourceSite = from;
    destinationSite = to;
  }

  /**
   * Assumes both sites are set; element 0 of the site coordinates is used as X and element 1 as Y.
   */
  private Geometry createRouteSegmentGeom(int srid)
  {
		// prepare coordinates
    Coordinate[] coordinates = new Coordinate[2];
    // from
    double[] siteCoords = sourceSite.getSiteCoordsAsDouble();
    coordinates[0] = new Coordinate(siteCoords[0], siteCoords[1]);
    // to
    siteCoords = destinationSite.getSiteCoordsAsDouble();
    coordinates[1] = new Coordinate(siteCoords[0], siteCoords[1]);

    // Prepare geometry
    GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);
    LineString[] lss = new LineString[1];
    lss[0] = gf.createLineString(coordinates);
    return gf.createMultiLineString(lss);
  }

  /**
   * Builds a feature from this instance's two sites using the layer's schema and CRS.
   */
  private SimpleFeature createRouteSegmentFeature(MapLayer mapLayer)
  {
    SimpleFeatureType featureType = mapLayer.getFeatureSource().getSchema();
    SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);

    int srid = GisUtils.getCrsEpsgCode(featureType.getCoordinateReferenceSystem());
    Geometry geom = createRouteSegmentGeom(srid);
    if(geom == null)
      return null;
    featureBuilder.add(geom);
    featureBuilder.add(new String(sourceSite.getSiteName()));
    featureBuilder.add(new String(destinationSite.getSiteName()));

    // A null ID lets the builder generate a new feature ID.
    SimpleFeature newsf = featureBuilder.buildFeature(null);
    newsf.setDefaultGeometry(geom);

    return newsf;
  }

  public SiteInfo getSourceSite()
  {
    return sourceSite;
  }

  public void setSourceSite(SiteInfo si)
  {
    sourceSite = si;
  }

  public SiteInfo getDestinationSite()
  {
    return destinationSite;
  }

  public void setDestinationSite(SiteInfo si)
  {
    destinationSite = si;
  }

  /**
   * Checks only that both ends are set, not their coordinates.
   */
  public boolean isValidRouteSegment()
  {
    if( sourceSite == null )
      return false;

    if( destinationSite == null )
      return false;

    return true;
  }

  /**
   * For example: "Route Segment. From: A [type] To: B [type]"; a missing site leaves its part
   * empty.
   */
  public String toString()
  {
    String str = "Route Segment. From: ";
    if( sourceSite != null )
      str += sourceSite.getSiteName() + " [" + sourceSite.getSiteTypeAsStr() + "]";
    str += " To: ";
    if( destinationSite != null )
      str += destinationSite.getSiteName() + " [" + destinationSite.getSiteTypeAsStr() + "]";
    return str;
  }

  /**
   * Returns null if either site is missing; otherwise it behaves like the instance version.
   */
  public static Geometry createRouteSegmentGeom(int srid, RouteSegment segment)
  {
    if( segment.getSourceSite() == null )
      return null;
    if( segment.getDestinationSite() == null )
      return null;

		// prepare coordinates
    Coordinate[] coordinates = new Coordinate[2];
    // from
    double[] siteCoords = segment.getSourceSite().getSiteCoordsAsDouble();
    coordinates[0] = new Coordinate(siteCoords[0], siteCoords[1]);
    // to
    siteCoords = segment.getDestinationSite().getSiteCoordsAsDouble();
    coordinates[1] = new Coordinate(siteCoords[0], siteCoords[1]);

    // Prepare geometry
    GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);
    LineString[] lss = new LineString[1];
    lss[0] = gf.createLineString(coordinates);
    return gf.createMultiLineString(lss);
  }

  /**
   * Returns null for a null or empty route. A single point makes JTS reject the line string with
   * an exception, which addComplexRouteToLayer catches and logs.
   */
  public static Geometry createComplexRouteGeom(int srid, Vector<Point2D> route)
  {
    if( route == null || route.size() <= 0 )
      return null;

		// prepare coordinates
    Coordinate[] coordinates = new Coordinate[route.size()];
    for( int i = 0; i < route.size(); i++ )
    {
      Point2D ptx = route.get(i);
      coordinates[i] = new Coordinate(ptx.getX(), ptx.getY());
    }
    // Prepare geometry
    GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);
    LineString[] lss = new LineString[1];
    lss[0] = gf.createLineString(coordinates);
    return gf.createMultiLineString(lss);
  }

  /**
   * One builder is reused for every segment; buildFeature resets it after each feature. If any
   * segment lacks a site, the whole batch returns null and nothing is added.
   */
  public static Vector<SimpleFeature> createRouteSegmentFeature(MapLayer mapLayer, Vector<RouteSegment> segments)
  {
    SimpleFeatureType featureType = mapLayer.getFeatureSource().getSchema();
    SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);
    int srid = GisUtils.getCrsEpsgCode(featureType.getCoordinateReferenceSystem());

    Vector<SimpleFeature> vec = new Vector<SimpleFeature>();
    for( RouteSegment rs : segments )
    {
      Geometry geom = createRouteSegmentGeom(srid, rs);
      if(geom == null)
        return null;
      featureBuilder.add(geom);
      featureBuilder.add(new String(rs.getSourceSite().getSiteName()));
      featureBuilder.add(new String(rs.getDestinationSite().getSiteName()));

      SimpleFeature newsf = featureBuilder.buildFeature(null);
      newsf.setDefaultGeometry(geom);

      vec.addElement(newsf);
    }
    // Reached with an empty segment vector.
    if( vec.size() <= 0 )
      return null;

    return vec;
  }

  /**
   * Wraps the whole point list into a single feature and returns it as a one-element vector, or
   * null if no geometry can be built.
   */
  public static Vector<SimpleFeature> createComplexRouteFeature(MapLayer mapLayer, Vector<Point2D> route,
                                                                String srcSiteN, String dstSiteN)
  {
    SimpleFeatureType featureType = mapLayer.getFeatureSource().getSchema();
    SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);
    int srid = GisUtils.getCrsEpsgCode(featureType.getCoordinateReferenceSystem());

    Vector<SimpleFeature> vec = new Vector<SimpleFeature>();

    Geometry geom = createComplexRouteGeom(srid, route);
    if(geom == null)
      return null;
    featureBuilder.add(geom);
    featureBuilder.add(new String(srcSiteN));
    featureBuilder.add(new String(dstSiteN));

    SimpleFeature newsf = featureBuilder.buildFeature(null);
    newsf.setDefaultGeometry(geom);

    vec.addElement(newsf);

    if( vec.size() <= 0 )
      return null;

    return vec;
  }

  /**
   * A null layer or null segment list is ignored silently.
   */
  public static void addRouteSegmentsToLayer(MapLayer mapLayer, Vector<RouteSegment> segments)
  {
    if( (mapLayer == null) || (segments == null) )
      return;
    try
    {
      Vector<SimpleFeature> features = createRouteSegmentFeature(mapLayer, segments);
      if(features == null)
        return;
      LayerEditorUtils.addFeatures(mapLayer, features);
    }
    catch( Exception ex )
    {
      System.err.println("RouteSegment.addRouteSegmentsToLayer - " + ex.toString());
    }
  }

  /**
   * A null layer or null route is ignored; building and adding errors are only logged.
   */
  public static void addComplexRouteToLayer(MapLayer mapLayer, Vector<Point2D> route,
                                            String srcSiteN, String dstSiteN)
  {
    if( (mapLayer == null) || (route == null) )
      return;
    try
    {
      Vector<SimpleFeature> features = createComplexRouteFeature(mapLayer, route, srcSiteN, dstSiteN);
      if( features == null )
        return;
      LayerEditorUtils.addFeatures(mapLayer, features);
    }
    catch( Exception ex )
    {
      System.err.println("RouteSegment.addComplexRouteToLayer - " + ex.toString());
    }
  }
}
