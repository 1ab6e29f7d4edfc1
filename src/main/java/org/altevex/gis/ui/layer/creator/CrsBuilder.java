package org.altevex.gis.ui.layer.creator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.WzrdContainer;
import org.geotools.referencing.CRS;

/**
 * Wizard page for a CRS in WKT form, typed in or imported from a .prj file or from PostGIS. Empty
 * text is accepted as "no CRS".
 */
public class CrsBuilder extends JPanel implements DlgContainerItem {

    private JTextArea wktEditor = new JTextArea();

    private Font arial12p = new Font( "Arial", Font.PLAIN, 12 );


    /**
     * Constructor.
     *
     * @param wkt set of characters that defines CRS
     */
    public CrsBuilder( String wkt ) {

        this.setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );

        wktEditor.setLineWrap( true );          // turn on text wrapping
        wktEditor.setWrapStyleWord( true );     // on line break no partial words
        wktEditor.setText( wkt );
        wktEditor.setForeground( Color.GRAY );

        this.add( UiComponentBuilder.createTitledTextArea( "Coordinate Reference System (WKT):", 150, arial12p, wktEditor, 500, 200, 1 ) );

        // increases the font size
        wktEditor.setFont( new Font( "Arial", Font.BOLD, 14 ) );


        this.add( Box.createVerticalStrut( 5 ) );
        this.add( createBtnsPane() );
    }


    /**
     * A helper method that creates a pane that contains buttons - Import from File..., Import from PostGIS... and Clear
     *
     * @return pane that contains buttons - Import from File..., Import from PostGIS... and Clear
     */
    private JPanel createBtnsPane() {

        JPanel pane = new JPanel();
        pane.setLayout( new BoxLayout( pane, BoxLayout.LINE_AXIS ) );

        JButton btnFromFile = new JButton( "Import from File..." );
        btnFromFile.setFont( arial12p );
        btnFromFile.setPreferredSize( new Dimension( 100, 21 ) );
        
        btnFromFile.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
                handleImportFromFileAction();
            }
        } );

        pane.add( btnFromFile );

        pane.add( Box.createHorizontalStrut( 3 ) );

        JButton btnFromPostgis = new JButton( "Import from PostGIS..." );
        btnFromPostgis.setFont( arial12p );
        btnFromPostgis.setPreferredSize( new Dimension( 100, 21 ) );

        btnFromPostgis.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
                handleImportFromPostgisAction();
            }
        } );

        pane.add( btnFromPostgis );


        pane.add( Box.createHorizontalStrut( 3 ) );

        JButton btnClear = new JButton( "Clear" );
        btnClear.setFont( arial12p );
        btnClear.setPreferredSize( new Dimension( 75, 21 ) );

        btnClear.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
                // Clearing leaves empty text, which handleOkAction accepts without any parsing.
                wktEditor.setText( null );
            }
        } );

        pane.add( btnClear );

        return pane;
    }


    /**
     * A helper method that allows to get a CRS from a *.prj file.
     */
    private void handleImportFromFileAction() {

        String[] ext = new String[]{ "prj" };

        FileFilter ff = UIUtils.getFilterFor( ext, "Project file (*.prj)" );

        Vector<FileFilter> vecff = new Vector<FileFilter>();
        vecff.addElement( ff );

        File file = UIUtils.getPathTo( this, "Import from file", 1, vecff );

        if( file != null ) {

            // try-with-resources closes the reader even when the read or the parse throws.
            try( FileReader fr = new FileReader( file ) ) {

                char[] buffer = new char[ 1024 ];

                // Reads until the end of the file, so WKT longer than the buffer is kept whole.
                StringBuilder text = new StringBuilder();
                int num;
                while( ( num = fr.read( buffer, 0, buffer.length ) ) > 0 )
                    text.append( buffer, 0, num );

                if( text.length() == 0 )
                    throw new Exception( "Input file is empty!" );

                // Trimming drops the whitespace and line breaks that usually sit around the file's
                // text.
                String wkt = text.toString().trim();

                // The parse result is used only as a check. The text itself goes into the editor,
                // and on failure the editor keeps its previous text.
                CRS.parseWKT( wkt ); // just to check the correctness of wkt

                wktEditor.setText( wkt );

            } catch( Exception ex ) {
                System.err.println( "CrsBuilder.handleImportFromFileAction - " + ex.toString() );
                JOptionPane.showMessageDialog( this, "Incorrect WKT definition of the coordinate reference system", "Warning", JOptionPane.WARNING_MESSAGE );
            }

        }
    }


    /**
     * A helper method allows to import a coordinate reference system from postgis database.
     */
    private void handleImportFromPostgisAction() {

        PostgisCrsFinder crsFinder = new PostgisCrsFinder();

        WzrdContainer dlg = new WzrdContainer( "Import from PostGIS", true, crsFinder.createWzrdPages() );
        UIUtils.dlgToScreenCenter( dlg );

        // The editor changes only when the dialog ends with OK, and the returned WKT replaces the
        // text as it is.
        if( dlg.execute() ) {

            String wkt = crsFinder.getSelectedCrsAsWkt();
            wktEditor.setText( wkt );
        }
    }


    /**
     * A helper method that checks a correctness of a coordinate reference system.
     *
     * @return  true if a CRS is correct.
     */
    private boolean checkInput() {

        String txt = wktEditor.getText();

        try {
            CRS.parseWKT( txt );

        } catch( Exception ex ) {
            System.err.println( "CrsBuilder.checkInput - " + ex.toString() );
            JOptionPane.showMessageDialog( this, "Incorrect WKT definition of the coordinate reference system", "Warning", JOptionPane.WARNING_MESSAGE );
            return false;
        }

        return true;
    }


    /**
     * Returns a coordinate reference system as wkt.
     *
     * @return wkt.
     */
    public String getCrsAsWkt() {
        return wktEditor.getText();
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
     * A callback called upon pressing OK. Checks user input.
     */
    public boolean handleOkAction() {

        String wkt = wktEditor.getText();

        // Only truly empty text skips the check. Whitespace-only text goes on to the parser and is
        // rejected there.
        if( wkt == null || wkt.length() <= 0 )
            return true;

        if( !checkInput() )
            return false;

        return true;
    }


    /**
     *  A callback called upon pressing CANCEL. Does nothing.
     */
    public boolean handleCancelAction() {

        return true;
    }
}
