/*
 * Builds a read-only HTML summary of one map layer and shows it in a scrolling text pane that
 * serves as a dialog page. The constructor assembles the whole document once through
 * createLayerDescription, which appends the layer ID and type, the data source and the CRS as WKT.
 * Raster layers then get grid size and extent, and other non-zero types get bounds and an
 * attribute table. Each helper returns an HTML fragment that the caller concatenates, so the HTML
 * is fixed when the pane is built. The OK and Cancel callbacks accept unconditionally because
 * nothing is editable.
 */
package org.altevex.gis.ui.layer;

import com.decerns.gislib2.utils.GisUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.PostgisMapDataSource;
import org.altevex.gis.data.RasterMapDataSource;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.utils.Utils;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.ViewType;
import org.geotools.map.MapLayer;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.PropertyDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class LayerPropsPane extends JPanel implements DlgContainerItem {

    /**
     * A JTextPane with a styled document, held as a JEditorPane because only HTML display and
     * scrolling are used.
     */
    private JEditorPane txtViewer = new JTextPane( new DefaultStyledDocument() );

    /**
     * Constructor.
     */
    public LayerPropsPane( MapDataSource mds, MapLayer mapLayer ) {

        this.setLayout( new BorderLayout() );

        txtViewer.setEditable( false );
        // Must come before setText, otherwise the markup would be shown as literal text instead of
        // rendered.
        txtViewer.setContentType("text/html");
        txtViewer.setBackground( new Color( 250, 250, 250 ) );

        JScrollPane scroll = new JScrollPane( txtViewer );
        // Sets the initial viewport at 450 x 250; longer descriptions scroll.
        scroll.setPreferredSize( new Dimension( 450, 250 ) );

        this.add( scroll, BorderLayout.CENTER );

        String html = this.createLayerDescription( mds, mapLayer );

        txtViewer.setText( html );      // display text
        txtViewer.setCaretPosition(0);  // scroll to text beginning
    }


    /**
     * Returns a full html document; with a null mapLayer the body is empty, and with a null mds
     * the source line is omitted.
     */
    private String createLayerDescription( MapDataSource mds, MapLayer mapLayer ) {

        String html = "<html>\n";

        html += "<head></head>" + '\n';
        // #fafafa is 250,250,250 in hex, matching the viewer background set in the constructor.
        html += "<body bgcolor=\"" + "#fafafa;" + "\">" + '\n';

        if( mapLayer != null ) {

            html += "<h2>" + GisUtils.getMapLayerID( mapLayer ) + "</h2>" + '\n';

            int layerType = GisUtils.getMapLayerType( mapLayer );

            html += Utils.getMapLayerTypeAsStr( layerType ) + '\n';
            html += "<br/>";

            if( mds != null ) {
                html += createDataSourceDescription( mds );
                html += "<br/>";
            }

            html += "<br/>" + '\n';

            // The CRS comes from the feature source schema; when it is null the whole CRS section
            // is omitted.
            CoordinateReferenceSystem crs = mapLayer.getFeatureSource().getSchema().getCoordinateReferenceSystem();

            if( crs != null ) {
                html += "<b>Coordinate reference system (CRS):</b>" + "<br/>";
                html += crs.toWKT() + "<br/><br/>";
            }

            // A layer type of 0 gets neither bounds nor attributes, only the header, source and
            // CRS.
            if( layerType != 0 ) {

                // types 5 and 4 are raster layers
                if( layerType == 5 || layerType == 4 ) {

                    html += createRasterDescription( mapLayer );

                } else {

                    // Prints X range then Y range, e.g. bounds 0..10 by 5..20 give "[0.0 : 10.0,
                    // 5.0 : 20.0]".
                    html += "<b>Layer bounds:</b>" + "<br/>" +
                            "[" + mapLayer.getBounds().getMinX() + " : " + mapLayer.getBounds().getMaxX() + ", " +
                            mapLayer.getBounds().getMinY() + " : " + mapLayer.getBounds().getMaxY() + "]";

                    html += "<br/><br/>";

                    html += createAttrsDescription( mapLayer );
                }

            }
        }

        html += "</body>" + '\n';
        html += "</html>";

        return html;
    }


    /**
     * Picks the label by mds.getType() and casts to the subclass matching that constant, so the
     * type code and the runtime class must agree; an unlisted code yields "Loaded from unknown
     * source".
     */
    private String createDataSourceDescription( MapDataSource mds ) {

        String str = "Loaded from ";

        switch( mds.getType() ) {

            case MapDataSource.DS_POSTGIS: {

                PostgisMapDataSource pmds = (PostgisMapDataSource)mds;


                str += "postgis db: " + "<i>";
                // Gives, e.g., "Loaded from postgis db: <i>host:port, dbname</i>".
                str += pmds.getHostIp() + ":" + pmds.getPort() + ", " + pmds.getDbName();
                str += "</i>";

                break;
            }

            case MapDataSource.DS_SHAPE:
                str += "shape file: " + "<i>";
                str += ((ShapeMapDataSource)mds).getShapeFile().getPath();
                str += "</i>";
                break;

            // The three raster cases share the RasterMapDataSource cast and differ only in their
            // label.
            case MapDataSource.DS_ARCGRID:
                str += "raster file (arcgrid or grass grid): " + "<i>";
                str += ((RasterMapDataSource)mds).getRasterFile().getPath();
                str += "</i>";
                break;

            case MapDataSource.DS_WORLDIMAGE:
                str += "raster file (world image): " + "<i>";
                str += ((RasterMapDataSource)mds).getRasterFile().getPath();
                str += "</i>";
                break;

            case MapDataSource.DS_GEOTIFF:
                str += "raster file (geotiff): " + "<i>";
                str += ((RasterMapDataSource)mds).getRasterFile().getPath();
                str += "</i>";
                break;

            default:
                str += "unknown source";
                break;
        }

        return str;
    }


    /**
     * Lists every non-geometry attribute as a borderless two-column table row of local name and
     * Java class simple name, e.g. "NAME | String".
     */
    private String createAttrsDescription( MapLayer mapLayer ) {

        String str = "<b>Attributes:</b><br/>" + '\n';

        str += "<table border=" + "\"0\"" + ">";

        FeatureType ftype = mapLayer.getFeatureSource().getSchema();

        Iterator<PropertyDescriptor> pitr = ftype.getDescriptors().iterator();

        // The geometry test uses isAssignableFrom, so any attribute whose class is the geometry
        // binding or a subtype of it is skipped as well.
        while( pitr.hasNext() ) {

            PropertyDescriptor pdescr = pitr.next();

            // do not process a geometry attribute
            if( ftype.getGeometryDescriptor().getType().getBinding().isAssignableFrom( pdescr.getType().getBinding() ) )
                continue;

            str +=  "<tr>";
            str += "<td>" + pdescr.getName().getLocalPart() + "</td>";
            str += "<td>" + pdescr.getType().getBinding().getSimpleName() + "</td>";
            str += "</tr>";
        }

        str += "</table>";

        return str;
    }                                      


    private String createRasterDescription( MapLayer mapLayer ) {

        String str = "<b>Raster details:</b><br/>";

        try {
            // Reads the coverage with no read parameters and takes its geophysics view, so the
            // grid range and envelope describe the stored grid.
            GridCoverage2D coverage = GisUtils.getGridCoverageReader( mapLayer ).read( null ).view( ViewType.GEOPHYSICS );

            str += "Grid dimension is " + coverage.getGridGeometry().getGridRange2D().width + " x " + coverage.getGridGeometry().getGridRange2D().height;

            str += "<br/>";

            str += "Bounding box: [" + coverage.getEnvelope2D().getMinX() + " : " + coverage.getEnvelope2D().getMaxX() + ", "
                    + coverage.getEnvelope2D().getMinY() + " : " + coverage.getEnvelope2D().getMaxY() + "]";

            // Disposal comes after every value has been copied into the string, since the coverage
            // is not used again.
            coverage.dispose( true );

        } catch( Exception ex ) {
            // On any failure only the "Raster details" heading is returned, so the rest of the
            // description still appears.
            System.err.println( "LayerPropsPane.createRasterDescription: " + ex.toString() );
        }

        return str;
    }



    /**
     * Returns a reference to the associated JPanel.
     *
     * @return associated JPanel.
     */
    public JPanel getContentPane() {
        return this;
    }


    /**
     * A callback called upon pressing OK. Does nothing.
     */
    @Override
    public boolean handleOkAction() {
        // Always accepts, as the pane holds no editable input.
        return true;
    }


    /**
     * A callback called upon pressing CANCEL. Does nothing.
     */
    @Override
    public boolean handleCancelAction() {
        return true;
    }
}
