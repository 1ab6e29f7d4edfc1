package org.altevex.gis.ui.layer.creator;

import com.decerns.gislib2.utils.LayerEditorUtils;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Vector;

import org.altevex.gis.ui.utils.WzrdContainerItem;
import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A creator of a new grid raster layer.
 */
public class NewRasterLayerCreator {

    // when the property is true the crs is taken from the wizard page,
    // otherwise the map's crs is used
    private boolean needCrs = true;

    // Page.1 is a page that skeleton a general information:
    //  -raster dataset schema in arcgrid or grass grid format
    //  -a dataset need to be added into the context or not
    private PageContentR1 pageContent1 = null;

    // Page.2 is a page that has parameters of a grid coverage:
    //  -number of rows and columns
    //  -no data value
    //  -cell size
    //  -the corner coordinate
    //  -CRS
    private PageContentR2 pageContent2 = null;


    /**
     * Constructor.
     */
    public NewRasterLayerCreator( boolean needCrs ) {
        // needCrs picks where the CRS comes from: the WKT on page 2 when true, or the map CRS
        // passed to createArcgridLayer when false.
        this.needCrs = needCrs;
    }


    /**
     * A helper method that creates a rectangle by its corner, width and height.
     *
     * @param x         corner X.
     * @param y         corner Y.
     * @param w         rectangle's width.
     * @param h         rectangle's height.
     * @return          rectangle with specified properties.
     */
    private Rectangle2D createRectangle( double x, double y, double w, double h ) {

        return new Rectangle2D.Double( x, y, w, h );
    }


    /**
     * Create an envelope from a crs as wkt and a rectangle.
     *
     * @param wktCrs    coordinate reference system wkt.
     * @param rect      raster bounds as a rectangle.
     * @return          an envelope from a crs as wkt and a rectangle.
     * @throws Exception if the wkt cannot be parsed.
     */
    private Envelope createEnvelope( String wktCrs, Rectangle2D rect ) throws Exception {

        CoordinateReferenceSystem crs = null;

        // A null or blank WKT falls back to a generic 2D engineering CRS, so the envelope always
        // has a CRS.
        if( wktCrs != null && wktCrs.trim().length() > 0 )
            crs = CRS.parseWKT( wktCrs );
        else
            crs = DefaultEngineeringCRS.GENERIC_2D;

        return new Envelope2D( crs, rect );
    }


    /**
     * Creates a vector filled by wizard pages.
     * @return  vector filled by wizard pages.
     */
    public Vector<WzrdContainerItem> createWzrdPages() {

        // createArcgridLayer, getLayerTitle, getLayerFile and isLoadToContext all read these
        // pages, so this method must run before any of them.
        Vector<WzrdContainerItem> vec = new Vector<WzrdContainerItem>();

        pageContent1 = new PageContentR1( this );
        vec.addElement( pageContent1 );

        pageContent2 = new PageContentR2( this );
        vec.addElement( pageContent2 );

        return vec;
    }


    /**
     * Returns this.needCrs.
     * @return this.needCrs.
     */
    public boolean isNeedCrs() {
        return this.needCrs;
    }



    /**
     * Creates an arcgrid layer using properties defined by a dialog's wizard pages.
     * @param mapCrs map's coordinate reference system as wkt.
     * @return true on success and false otherwise.
     */
    public boolean createArcgridLayer( String mapCrs ) {

        try {

            String fname = pageContent1.getFileName();
            // Format 1 writes a plain arcgrid file. Any other value writes a grass grid.
            boolean grass = ( pageContent1.getLayerFormat() == 1 ? false : true );

            int ncols = pageContent2.getColNumber();
            int nrows = pageContent2.getRowNumber();
            float noData = (float)pageContent2.getNoDataValue();

            double cellSize = pageContent2.getCellSize();
            
            double x =  pageContent2.get_X();
            double y =  pageContent2.get_Y();

            // The extent is the corner plus cell size times count. With corner (100, 200), cell
            // size 10, 30 columns and 20 rows, x runs 100..400 and y runs 200..400.
            Rectangle2D rect = this.createRectangle( x, y, cellSize * ncols, cellSize * nrows );

            String wktCrs = mapCrs;

            // use own crs
            if( needCrs ) {
                wktCrs = pageContent2.getCrs();
            }

            Envelope bounds = this.createEnvelope( wktCrs, rect );

            LayerEditorUtils.createArcgridCoverage( fname, ncols, nrows, noData, bounds, grass );

        } catch( Exception ex ) {
            // Any failure, including WKT that cannot be parsed, is logged and reported as false.
            System.err.println( "NewRasterLayerCreator.createArcgridLayer - " + ex.toString() );
            return false;
        }

        return true;
    }


    /**
     * Returns a layer title set by user.
     * @return layer title set by user.
     */
    public String getLayerTitle() {
        return pageContent1.getLayerTitle();
    }


    /**
     * Returns a layer file as a File.
     * @return layer file as a File.
     */
    public File getLayerFile() {

        // Returns null while the file has not yet been written.
        File f = new File( pageContent1.getFileName() );

        if( f == null || !f.exists() )
            return null;

        return f;
    }


    /**
     * Returns true if a layer need to be loaded into the current context.
     * @return true if a layer need to be loaded into the current context.
     */
    public boolean isLoadToContext() {

        return pageContent1.isLoadToContext();
    }

}
