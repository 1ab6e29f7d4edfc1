package org.altevex.gis.ui.netdia;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.utils.GisUtils;
import com.decerns.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.swing.tree.DefaultMutableTreeNode;

import org.d2m2.data.DisposalSite;
import org.d2m2.data.DredgeSite;
import org.d2m2.data.Link;
import org.d2m2.data.MapUnit;
import org.d2m2.data.NetworkDiagram;
import org.d2m2.data.ProjectModel;
import org.d2m2.data.Site;
import org.d2m2.data.TransferLink;
import org.d2m2.data.TransferSite;
import org.d2m2.data.TransportationLink;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.MapLayer;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.CycleStrategy;

/**
 * This class contains methods and functions for interaction with LPS model
 * XML-file about D2M2 network diagram.
 * 
 * Methods are implemented:
 * - reading of LPS model from XML-file.
 * - adding sites to vector layers, saving sites and routes to XML-file.
 * 
 * See <b>org.d2m2.data</b> package.
 */

public class LpsModelExplorer
{

    private NetDiagramMng owner = null;
    private File modelFile = null;
    private ProjectModel projectModel = null;
    private boolean fixCoords = false;
    private Vector< SiteInfo > vecSites = null;
    private HashMap< Site, SiteInfo > mapSiteToInfo = null;

    /**
     * Constructor. Creates an instance of object and sets owner - network 
     * diagram manager.
     * @param owner - instance of network diagram manager.
     * @throws IllegalArgumentException
     * @see NetDiagramMng
     */
	public LpsModelExplorer( NetDiagramMng owner )
        throws IllegalArgumentException
    {
        if( owner == null ) {
            throw new IllegalArgumentException( "Owner (NetDiagramMng) is not specified!" );
        }
        this.owner = owner;
    }

    /**
     * Constructor. Creates an instance of object, sets owner - network 
     * diagram manager, initializes loads LPS model.<br>
     * In case of error raises exceptions with message.
     * @param owner - instance of network diagram manager.
     * @param modelFile - XML-model file.
     * @throws IllegalArgumentException
     * @see NetDiagramMng
     */
    public LpsModelExplorer( NetDiagramMng owner, File modelFile )
        throws IllegalArgumentException
    {
        if( owner == null ) {
            throw new IllegalArgumentException( "Owner (NetDiagramMng) is not specified!" );
        }
        if( modelFile == null || modelFile.exists() == false ) {
            throw new IllegalArgumentException( "Model file is not specified or incorrect!" );
        }

        this.owner = owner;
        this.modelFile = modelFile;
        this.projectModel = initLpsProjectModel( modelFile );
        if( projectModel == null ) {
            throw new IllegalArgumentException( "Project model could not be loaded!" );
        }

        // Checks a map unit.
        MapUnit mapUnit = convertToMapUnit(
            this.owner.getParentFrame().getActivePrj().getMapController().getMapData().getMapUnits() );
        // MapUnit values are compared by identity. convertToMapUnit maps any unsupported GIS unit
        // to KILOMETER, so such a map passes only against a model stored in kilometres.
        if( mapUnit != projectModel.getMapUnit() ) {
            throw new IllegalArgumentException(
                "LPS model map units are not equal to the GIS map units!" );
        }

        // Checks whether site coordinates are correct or not.
        fixCoords = siteCoordsAreNotCorrect();
    }

    /**
     * Reads LPS model file and convert into project model object {@link ProjectModel}.
     * @param file - LPS model file.
     * @see ProjectModel.
     */
    private ProjectModel initLpsProjectModel( File file )
    {
        try {
            // CycleStrategy with "id"/"ref" writes an object that is referenced more than once,
            // such as a site shared by links, in full once and then as a reference. Writing at the
            // end of saveNetDiaToProjectModel uses the same strategy, so files saved here can be
            // read back.
            Serializer serializer = new Persister( new AnnotationStrategy( new CycleStrategy( "id", "ref" ) ) );
            return serializer.read( ProjectModel.class, file );
        }
        catch( Exception ex ) {
            System.err.println( "LpsModelExplorer.initLpsProjectModel - " + ex.toString() );
        }
        return null;
    }

    /**
     * Checks whether site coordinates are correct or not.<br>
     * In case of zero coordinates the method returns true.
     */
    private boolean siteCoordsAreNotCorrect()
    {
        if( projectModel == null ) {
            return false;
        }
        ArrayList< Site > sites = projectModel.getNetworkDiagram().getSites();
        // Starts as true, so an empty site list also counts as all zero. A single non-zero
        // longitude or latitude turns the fix off for every site.
        boolean zero = true;
        for( int i = 0; i < sites.size(); i++ ) {
            Site site = sites.get( i );
            if( site.getLongitude() != 0.0 || site.getLatitude() != 0.0 ) {
                zero = false;
                break;
            }
        }
        return zero;
    }
    
    /**
     * Returns type of site to be used to site in GIS.
     * @param site - site of LPS model.
     */
    private int getSiteType( Site site )
    {
        // -1 stands for a null site or an unknown subclass. createSiteObj has no case for it, so
        // such sites are dropped on save.
        if( site == null ) {
            return ( SiteInfo.SITE_UNKNOWN );
        }
        // 1 - dredging, 2 - transference, 3 - disposal.
        if( site instanceof DredgeSite ) {
            return ( SiteInfo.SITE_DREDGE );
        }
        if( site instanceof DisposalSite ) {
            return ( SiteInfo.SITE_DISPOSAL );
        }
        if( site instanceof TransferSite ) {
            return ( SiteInfo.SITE_TRANSFER );
        }
        return ( SiteInfo.SITE_UNKNOWN );
    }

    /**
     * Creates GIS-features - sites.
     * @param mapLayer - vector MapLayer.
     * @param vecsi - vector of sites info data objects.
     */
    private Vector< SimpleFeature > createSiteFeatures( MapLayer mapLayer, Vector< SiteInfo > vecsi )
    {
        // SimpleFeatureBuilder.add is positional. The schema must list geometry, name, type, x and
        // y in that order.
        SimpleFeatureType featureType = mapLayer.getFeatureSource().getSchema();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder( featureType );
        int srid = GisUtils.getCrsEpsgCode( featureType.getCoordinateReferenceSystem() );
        Vector< SimpleFeature > vec = new Vector< SimpleFeature >();

        for( SiteInfo si: vecsi ) {
            // the geometry
            Geometry geom = createSiteGeom( srid, si.getSiteCoordsAsDouble() );
            // One site without usable coordinates aborts the whole batch with null instead of
            // skipping that site.
            if( geom == null ) {
                return null;
            }
            featureBuilder.add( geom );
            featureBuilder.add( new String( si.getSiteName() ) );
            featureBuilder.add( new Integer( si.getSiteType() ) );
            double[] coords = si.getSiteCoordsAsDouble();
            featureBuilder.add( new Double( coords[ 0 ] ) );
            featureBuilder.add( new Double( coords[ 1 ] ) );
            // A null id lets the builder generate a feature id.
            SimpleFeature newsf = featureBuilder.buildFeature( null );
            newsf.setDefaultGeometry( geom );
            vec.addElement( newsf );
        }
        if( vec.size() <= 0 ) {
            return null;
        }
        return vec;
    }

    /**
     * Creates geometry object with point coordinates.
     * @param srid - SRID value. 
     * @param coords - site coordinates.
     */
    public Geometry createSiteGeom( int srid, double[] coords )
    {
        if( coords == null || coords.length < 2 ) {
            return null;
        }
        Coordinate[] coordinates = new Coordinate[ 1 ];
        coordinates[ 0 ] = new Coordinate( coords[ 0 ], coords[ 1 ] );
        // The SRID is the EPSG code of the layer CRS, so the point carries the layer's reference
        // system. The default PrecisionModel is floating.
        GeometryFactory gf = new GeometryFactory( new PrecisionModel(), srid );
        return gf.createMultiPoint( coordinates );
    }

    /**
     * Builds tree object with route objects.
     * @param prjModel - project model.
     * @param site - root site.
     * @param parentNode - parent network tree node.
     */
    private void buildRouteTree( ProjectModel prjModel, Site site, DefaultMutableTreeNode parentNode )
    {
        // A null mapSiteToInfo means getSitesFromModel has not run or found no sites. The tree is
        // then left unchanged.
        if( prjModel == null || site == null || parentNode == null || mapSiteToInfo == null ) {
            return;
        }

        // A site that getSitesFromModel did not collect gives a node with a null user object.
        SiteInfo si = mapSiteToInfo.get( site );
        DefaultMutableTreeNode node = new DefaultMutableTreeNode( si );
        parentNode.add( node );

        ArrayList< Link > relatedLinks = prjModel.getNetworkDiagram().getRelatedLinks( site );
        if( relatedLinks == null || relatedLinks.size() <= 0 ) {
            return;
        }

        for( int i = 0; i < relatedLinks.size(); i++ ) {
            Link link = relatedLinks.get( i );
            // Only outgoing links are followed, so the tree runs downstream from the dredge site.
            // There is no visited set, so the reachable links must form no directed cycle. A site
            // reached by two paths appears under each of them.
            if( link.getSource() == site ) {
                buildRouteTree( prjModel, link.getTarget(), node );
            }
        }
    }

    /**
     * Creates an instance of SiteInfo - data object to store info about site.
     * @param site - site from LPS model.
     */
    private SiteInfo createSiteInfoObj( Site site )
    {
        if( site == null ) {
            return ( null );
        }
        SiteInfo si = new SiteInfo();
        si.setSiteName( site.getName() );
        si.setSiteType( getSiteType( site ) );
        // check LPS site's coordinates.
        if( fixCoords == true ) {
            // if site's coordinates are absent or wrong - set up as temporary.
            si.setSiteCoords( setupRandomCoordsAsStr() );
        }
        else {
            // Stored as "longitude;latitude", the same order and separator as
            // setupRandomCoordsAsStr.
            si.setSiteCoords( "" + site.getLongitude() + ";" + site.getLatitude() );
        }
        si.setSiteDescr( site.getDescription() );
        si.setUserObject( site );
        return ( si );
    }

    /**
     * Sets temporary cooordinates of site randomly within bounds of active layer.
     */
    private String setupRandomCoordsAsStr()
    {
        try {
            double randx = Math.random();
            // Math.random returns values in [0,1), so only an exact 0.0 is moved to 0.1. This
            // keeps the fraction strictly inside the range, so the point is never placed on the
            // layer's edge. For example, x bounds 100..300 with randx 0.25 give 150.
            if( randx <= 0.0 ) {
                randx = 0.1;
            }
            if( randx >= 1.0 ) {
                randx = 0.9;
            }
            double randy = Math.random();
            if( randy <= 0.0 ) {
                randy = 0.1;
            }
            if( randy >= 1.0 ) {
                randy = 0.9;
            }
            // creates site coordinates string within bounds of active layer.
            MapController mapController = this.owner.getParentFrame().getActivePrj().getMapController();
            // Uses the bounds of the active layer. Any failure here, such as no active layer,
            // falls through to "0;0".
            ReferencedEnvelope bounds = mapController.getMapData().getMapLayerByID(
                mapController.getActiveLayerName() ).getBounds();
            double xmin = bounds.getMinX();
            double xmax = bounds.getMaxX();
            double ymin = bounds.getMinY();
            double ymax = bounds.getMaxY();
            double stepx = ( xmax - xmin ) * randx;
            double stepy = ( ymax - ymin ) * randy;
            String str = "" + ( xmin + stepx ) + ";";
            str += ( ymin + stepy );
            return ( str );
        }
        catch( Exception ex ) {
            System.err.println( "LpsModelExplorer.setupRandomCoordsAsStr - " + ex.toString() );
        }
        return ( "0;0" );
    }

    /**
     * Creates an instance of project model's Site.
     * @param si - instance of SiteInfo - data object of single site.
     */
    private Site createSiteObj( SiteInfo si )
    {
        if( si == null ) {
            return ( null );
        }
        // An existing Site is reused, so its identity and any fields not set below are kept. A new
        // object is made only for a SiteInfo without one.
        Site site = ( Site )si.getUserObject();
        switch( si.getSiteType() ) {
            case SiteInfo.SITE_DREDGE:
                if( site == null ) {
                    site = new DredgeSite();
                }
                break;
            case SiteInfo.SITE_TRANSFER:
                if( site == null ) {
                    site = new TransferSite();
                }
                break;
            case SiteInfo.SITE_DISPOSAL:
                if( site == null ) {
                    site = new DisposalSite();
                }
                break;
            default:
                // An unknown type drops the site even if a Site object already exists.
                site = null;
        }
        if( site == null ) {
            return ( null );
        }

        // Index 0 is longitude and index 1 is latitude, matching the order built in
        // createSiteInfoObj.
        double[] coords = si.getSiteCoordsAsDouble();
        // Site coordinates are stored as longitude and latitude values.
        site.setLongitude( coords[ 0 ] );
        site.setLatitude( coords[ 1 ] );
        site.setName( si.getSiteName() );
        site.setDescription( si.getSiteDescr() );
        return ( site );
    }

    /**
     * Collects network route model's links and adds to network digram of project model.
     * @param parent - root tree node.
     * @param netDia - network model.
     * @param mapSiteIds - map to SiteInfo's identifiers to Site's of project model.
     */
    private void getLinksFromRouteTree( DefaultMutableTreeNode parent, NetworkDiagram netDia,
                                        HashMap< Integer, Site > mapSiteIds )
    {
        if( parent == null ) {
            return;
        }
        // Must be a SiteInfo. The "Routes" root is never passed in, because
        // saveNetDiaToProjectModel starts from its children.
        SiteInfo parentSi = ( SiteInfo )parent.getUserObject();
        Site parentSite = mapSiteIds.get( parentSi.getSiteId() );
        // If the parent's site was skipped when saving, its whole subtree is skipped.
        if( parentSite == null ) {
            return;
        }

        int sz = parent.getChildCount();
        for( int i = 0; i < sz; i++ ) {
            DefaultMutableTreeNode child = ( DefaultMutableTreeNode )parent.getChildAt( i );
            SiteInfo si = ( SiteInfo )child.getUserObject();
            Site site = mapSiteIds.get( si.getSiteId() );
            // A skipped child also loses its subtree, because the recursion below is not reached.
            if( site == null ) {
                continue;
            }

            Link link = null;
            // distances are stored in kilometers.
            if( parentSi.getSiteType() == SiteInfo.SITE_DREDGE ) {
                link = new TransportationLink( ( DredgeSite )parentSite, ( TransferSite )site );
                ( ( TransportationLink )link ).setDistance( computeDistance( parentSi, si ) / 1000.0 );
            }
            else {
                link = new TransferLink( ( TransferSite )parentSite, ( TransferSite )site );
                ( ( TransferLink )link ).setDistance( computeDistance( parentSi, si ) / 1000.0 );
            }
            netDia.addLink( link );

            if( child.getChildCount() > 0 ) {
                getLinksFromRouteTree( child, netDia, mapSiteIds );
            }
        }
    }

    /**
     * Computes distance between source and destination sites including intermediate vertexes.
     * @param src - source site.
     * @param dst - destination site.
     */
    private double computeDistance( SiteInfo src, SiteInfo dst )
    {
        if( src == null || dst == null ) {
            return 0.0;
        }
        // get map component from active project.
        MapController mc = owner.getParentFrame().getActivePrj().getMapController();
        if( mc == null ) {
            return 0.0;
        }

        Vector< Point2D > points = null;
        String lid = owner.getRouteLayerID();
        // Without a route layer, the distance is taken along the straight segment between the two
        // sites.
        if( lid == null ) {
            // set up by 2 points: source and destination.
            points = new Vector< Point2D >();
            points.addElement( src.getSiteCoordsAsPoint2D() );
            points.addElement( dst.getSiteCoordsAsPoint2D() );
        }
        else {
            // find all vertexes in route layer for route between source and destination sites.
            MapLayer mapLayer = mc.getMapData().getMapLayerByID( lid );
            if( mapLayer == null ) {
                return 0.0;
            }
            // Names are quoted as ECQL literals. Doubling single quotes keeps a name such as Bay's
            // End a single literal.
            String query = "from_site='" + escapeLiteral( src.getSiteName() ) + "' and to_site='"
                + escapeLiteral( dst.getSiteName() ) + "'";
            // Vertices of all matching features are concatenated in iteration order.
            points = retriveVertexes( mapLayer, query );
        }
        // Fewer than two points, including no matching route feature, gives a distance of 0.0.
        if( points == null || points.size() < 2 ) {
            return 0.0;
        }
        return mc.computeDistance( points );
    }

    /**
     * Escapes single quotes of a value to be used as a literal in a filter query.
     * @param value - literal value.
     */
    private static String escapeLiteral( String value )
    {
        if( value == null ) {
            return null;
        }
        return value.replace( "'", "''" );
    }

    /**
     * Retrieves vertexes (coordinates) of route by from_site and to_site attributes.
     * @param mapLayer - Route layer.
     * @param query - attribute filter.
     */
    private Vector< Point2D > retriveVertexes( MapLayer mapLayer, String query )
    {
        FeatureIterator fitr = null;
        try {
            Filter filter = ECQL.toFilter( query );
            FeatureCollection features = mapLayer.getFeatureSource().getFeatures( filter );
            Vector< Point2D > vec = new Vector< Point2D >();
            fitr = features.features();
            while( fitr.hasNext() ) {
                Feature f = fitr.next();
                // Assumes the route layer stores MultiLineString geometry. Any other type throws
                // here, is caught below, and gives null.
                MultiLineString geom = ( MultiLineString )f.getDefaultGeometryProperty().getValue();
                int sz = geom.getNumGeometries();
                for( int i = 0; i < sz; i++ ) {
                    Coordinate[] coords = geom.getGeometryN( i ).getCoordinates();
			        if( coords == null || coords.length <= 0 ) {
			            continue;
			        }
                    for( int j = 0; j < coords.length; j++ ) {
                        vec.addElement( new Point2D.Double( coords[ j ].x, coords[ j ].y ) );
                    }
                }
            }
            // No matching vertices gives null, not an empty vector.
            if( vec.size() <= 0 ) {
                return null;
            }
            return vec;
        }
        catch( Exception ex ) {
            System.err.println( "LpsModelExplorer.retriveVertexes - " + ex.toString() );
        }
        finally {
            // The iterator is closed on every path, including after an exception.
            if( fitr != null ) {
                fitr.close();
            }
        }
        return null;
    }

    /**
     * Converts GeoTools API's Unit object into LPS Unit.
     * @param unit - map unit of active project.
     */
    private MapUnit convertToMapUnit( Unit unit )
    {
        // A null unit returns null, which fails the constructor's identity check unless the model
        // unit is also null. The CENTIMETER and CENTIMETRE spellings map to the same MapUnit, as
        // do MILLIMETER and MILLIMETRE.
        if( unit == null ) {
            return null;
        }
        if( unit.equals( SI.KILOMETER ) ) {
            return MapUnit.KILOMETER;
        }
        if( unit.equals( SI.METER ) ) {
            return MapUnit.METER;
        }
        if( unit.equals( SI.CENTIMETER ) || unit.equals( SI.CENTIMETRE ) ) {
            return MapUnit.CENTIMETER;
        }
        if( unit.equals( SI.MILLIMETER ) || unit.equals( SI.MILLIMETRE ) ) {
            return MapUnit.MILLIMETER;
        }
        if( unit.equals( NonSI.NAUTICAL_MILE ) ) {
            return MapUnit.NAUTICAL_MILE;
        }
        if( unit.equals( NonSI.INCH ) ) {
            return MapUnit.INCH;
        }
        if( unit.equals( NonSI.FOOT ) ) {
            return MapUnit.FOOT;
        }
        if( unit.equals( NonSI.YARD ) ) {
            return MapUnit.YARD;
        }
        if( unit.equals( NonSI.MILE ) ) {
            return MapUnit.MILE;
        }
        if( unit.equals( NonSI.FOOT_SURVEY_US ) ) {
            return MapUnit.FOOT_SURVEY_US;
        }
        if( unit.equals( NonSI.DEGREE_ANGLE ) ) {
            return MapUnit.DEGREE_ANGLE;
        }
        
        // other unit is not supported in LPS!!!
        return ( MapUnit.KILOMETER );
    }

    /************************* Public methods ***********************/

    /**
     * Returns LPS model file.
     */
    public File getModelFile()
    {
        return ( modelFile );
    }

    /**
     * Returns project model.
     */
    public ProjectModel getProjectModel()
    {
        return ( projectModel );
    }

    /**
     * Collects sites from network diagram of project model.
     */
    public Vector< SiteInfo > getSitesFromModel()
    {
        if( projectModel == null ) {
            return null;
        }
        // check for initialized network model and sites.
        if( vecSites != null && mapSiteToInfo != null ) {
            // network model and sites have been already initialized .
            return vecSites;
        }

        vecSites = new Vector< SiteInfo >();
        mapSiteToInfo = new HashMap< Site, SiteInfo >();
        ArrayList< Site > modelSites = projectModel.getNetworkDiagram().getSites();
        for( int i = 0; i < modelSites.size(); i++ ) {
            Site site = modelSites.get( i );
            if( site == null ) {
                continue;
            }
            SiteInfo si = createSiteInfoObj( site );
            vecSites.addElement( si );
            mapSiteToInfo.put( site, si );
        }
        // With no sites, both fields are reset to null so that the next call rebuilds them.
        if( vecSites.size() <= 0 ) {
            vecSites = null;
            mapSiteToInfo = null;
        }
        return vecSites;
    }

    /**
     * Adds selected sites to active point vector layer.
     * @param mapLayer - vector layer.
     * @param vecSites - vecSites - vector of sites info data objects.
     */
    public boolean addSitesToLayer( MapLayer mapLayer, Vector< SiteInfo > vecSites )
    {
        try {
            String layerId = GisUtils.getMapLayerID( mapLayer );
            Vector< SimpleFeature > features = createSiteFeatures( mapLayer, vecSites );
            Vector<String> fids = LayerEditorUtils.addFeatures(mapLayer, features);
            // fids is indexed in step with vecSites, so the features must be added in input order.
            // Any exception, including a short fids list, gives false, possibly after earlier
            // sites already received their ids.
            for( int i = 0; i < vecSites.size(); i++ ) {
            	vecSites.get(i).setFeatureId(fids.get(i));
            	vecSites.get(i).setLayerId(layerId);
            }
            return true;
        }
        catch( Exception ex ) {
            System.err.println( "LpsModelExplorer.addSitesToLayer - " + ex.toString() );
        }
        return false;
    }

    /**
     * Retrieves trees of routes from LPS model.
     */
    public DefaultMutableTreeNode getRoutesFromModel()
    {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( "Routes" );
        if( projectModel == null ) {
            return rootNode;
        }

        ArrayList< Link > links = projectModel.getNetworkDiagram().getLinks();
        if( links == null || links.size() <= 0 ) {
            // network diagram model does not have routes yet, only sites.
            return rootNode;
        }

        // Fills mapSiteToInfo, which buildRouteTree needs to attach SiteInfo objects to nodes.
        if( vecSites == null || mapSiteToInfo == null ) {
            // network model and sites have not been initialized yet.
            getSitesFromModel();
        }

        // operate by routes, get all dredging sites and build route trees.
        ArrayList< Site > sites = projectModel.getNetworkDiagram().getSites();
        // Each dredge site becomes a top-level child of the root.
        for( Site site: sites ) {
            if( site instanceof DredgeSite ) {
                buildRouteTree( projectModel, site, rootNode );
            }
        }
        return rootNode;
    }

    /**
     * Saves network diagram model (sites and routes) to project model and
     * serialize into XML-file.
     * @param file - XML-file of network diagram.
     * @param sites - vector of sites info data objects.
     * @param routeTreeRootNode - root node of tree of routes.
     * @throws java.lang.Exception
     */
	public void saveNetDiaToProjectModel( File file, Vector< SiteInfo > sites,
                                          DefaultMutableTreeNode routeTreeRootNode )
        throws Exception
    {
        if( file == null ) {
            throw new Exception( "Project model file is not specified!" );
        }
        if( sites == null ) {
            throw new Exception( "Information about sites and routes is not complete!" );
        }

        // create network model with sites and routes.
        NetworkDiagram netDia = new NetworkDiagram();
        HashMap< Integer, Site > mapSiteIds = new HashMap< Integer, Site >();

        // add sites to network model.
        for( int i = 0; i < sites.size(); i++ ) {
            SiteInfo si = sites.get( i );
            // create site.
            Site site = createSiteObj( si );
            if( site == null ) {
                continue;
            }
            netDia.addSite( site );
            // Keyed by getSiteId. With duplicate ids, the later site wins when links are resolved.
            mapSiteIds.put( si.getSiteId(), site );
        }

        // collect routes between sites.
        // get collection of routes from route tree w.r.t. sites and add to network model.
        if( routeTreeRootNode != null ) {
            int sz = routeTreeRootNode.getChildCount();
            // Every direct child of the root is treated as the start of a route tree.
            for( int i = 0; i < sz; i++ ) {
                DefaultMutableTreeNode dredgeNode = ( DefaultMutableTreeNode )routeTreeRootNode.getChildAt( i );
                getLinksFromRouteTree( dredgeNode, netDia, mapSiteIds );
            }
        }
        // A new ProjectModel is made only when none was loaded. Otherwise only the network
        // diagram, map unit and system of units are replaced, and other fields are kept.
        if( projectModel == null ) {
            projectModel = new ProjectModel();
        }
        projectModel.setNetworkDiagram( netDia );

        // set up map units of active project.
        Unit mu = owner.getParentFrame().getActivePrj().getMapController().getMapData().getMapUnits();
        projectModel.setMapUnit( convertToMapUnit( mu ) );

        // set up system of units.
        projectModel.setSystemOfUnits( ProjectModel.SystemOfUnits.SI );

        // save project model to XML-file.
        Serializer serializer = new Persister( new AnnotationStrategy( new CycleStrategy( "id", "ref" ) ) );
        // Uses the same strategy as initLpsProjectModel so that shared sites keep one identity
        // after a save and reload.
        serializer.write( projectModel, file );
    }
}
