/*
 * Edits a single layer attribute definition: a name, a type chosen from four entries and a size.
 * An item listener on the type combo box makes the size field editable only while the String entry
 * (id 14) is selected. When OK is pressed, handleOkAction runs isInputValid, which shows a warning
 * dialog and returns false on the first rule that fails. The caller then reads the values back
 * through getAttrName, getAttrType and getAttrSize.
 */
package org.altevex.gis.ui.layer.creator;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;

public class AttrEditorPane extends JPanel implements DlgContainerItem {

    private JTextField txtAttrName = new JTextField();
    private JComboBox cmbAttrType = new JComboBox();
    private JTextField txtAttrSize = new JTextField();


    /**
     * Label and component widths shared by all three rows so the fields line up.
     */
    private int lblWidth = 120;
    private int cmpWidth = 150;

    private Font arial12p = new Font( "Arial", Font.PLAIN, 12 );


    /**
     * Constructor.
     */
    public AttrEditorPane() {

        this.setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );

        this.add( Box.createVerticalStrut( 10 ) );

        // attribute name editor
        this.add( UiComponentBuilder.createTitledTextField( "*Attribute Name:", lblWidth, arial12p, txtAttrName, cmpWidth, 0 ) );

        this.add( Box.createVerticalStrut( 10 ) );

        // attribute type selector
        this.add( createAttrTypeSelector() );

        this.add( Box.createVerticalStrut( 10 ) );

        // attribute size editor
        this.add( UiComponentBuilder.createTitledTextField( "*Attribute Size:", lblWidth, arial12p, txtAttrSize, cmpWidth, 0 ) );
        // Starts non-editable because the combo model selects its first entry, Integer (id 11), by
        // default.
        txtAttrSize.setEditable( false );

        this.add( Box.createVerticalStrut( 10 ) );
        this.add( Box.createVerticalGlue() );
    }


    /**
     * A private helper method that creates a layer attribute type selector.
     *
     * @return  pane contains type selector.
     */
    private JPanel createAttrTypeSelector() {

        Vector<ListElem> vec = new Vector<ListElem>();

        // The ids 11 to 14 are what callers get from getAttrType; only id 14 is given special
        // handling here.
        vec.addElement( new ListElem( 11, -1, "Integer", null ) );
        vec.addElement( new ListElem( 12, -1, "Long Integer", null ) );
        vec.addElement( new ListElem( 13, -1, "Real Number", null ) );
        vec.addElement( new ListElem( 14, -1, "String", null ) );

        DefaultComboBoxModel model = new DefaultComboBoxModel( vec );

        cmbAttrType.setModel( model );

        // Fires on each selection change, so editability always tracks the current type; switching
        // away from String leaves any typed size text in place.
        cmbAttrType.addItemListener( new ItemListener() {

            public void itemStateChanged( ItemEvent e ) {

                ListElem elem = (ListElem)cmbAttrType.getSelectedItem();

                if( elem != null ) {

                    // only the string type has an editable size
                    if( elem.id == 14 )
                        txtAttrSize.setEditable( true );
                    else
                        txtAttrSize.setEditable( false );
                }
            }
        } );

        return UiComponentBuilder.createTitledComboBox( "*Attribute Type:", lblWidth, arial12p, cmbAttrType, cmpWidth, 0 );
    }


    /**
     * A helper method that checks entered by a user data.
     *
     * @return true if user entered a correct data.
     */
    private boolean isInputValid() {

        String str = txtAttrName.getText();

        // A name of only spaces, e.g. "  ", trims to length 0 and is rejected.
        if( str == null || str.trim().length() <= 0 ) {
            JOptionPane.showMessageDialog( this, "Attribute name is not correct!", "Warning", JOptionPane.WARNING_MESSAGE );
            return false;
        }

        // Any one of these characters rejects the name, e.g. "road name" fails on the space and
        // "pop.2" fails on the dot, while "road_name" passes.
        if( str.indexOf( ' ' ) >= 0 || str.indexOf( ',' ) >= 0 || str.indexOf( ';' ) >= 0 || str.indexOf( '\'' ) >= 0
                || str.indexOf( '\"' ) >= 0 || str.indexOf( '=' ) >= 0 || str.indexOf( '!' ) >= 0 || str.indexOf( '+' ) >= 0
                || str.indexOf( '[' ) >= 0 || str.indexOf( ']' ) >= 0 || str.indexOf( '(' ) >= 0 || str.indexOf( ')' ) >= 0
                || str.indexOf( ':' ) >= 0 || str.indexOf( '.' ) >= 0 || str.indexOf( '&' ) >= 0  || str.indexOf( '@' ) >= 0
                || str.indexOf( '~' ) >= 0 || str.indexOf( '*' ) >= 0 || str.indexOf( '>' ) >= 0 || str.indexOf( '<' ) >= 0 ) {

            JOptionPane.showMessageDialog( this, "Attribute name contains incorrect symbols!", "Warning", JOptionPane.WARNING_MESSAGE );
            return false;
        }

        ListElem selElem = (ListElem)cmbAttrType.getSelectedItem();

        if( selElem == null ) {
            JOptionPane.showMessageDialog( this, "Attribute type is not defined!", "Warning", JOptionPane.WARNING_MESSAGE );
            return false;
        }

        // Size is checked only for the String type; a value below zero, including the -1 fallback
        // passed to strToInt, is rejected, while 0 passes.
        if( selElem.id == 14 ) {

            int sz = UIUtils.strToInt( txtAttrSize.getText(), -1 );

            if( sz < 0 ) {
                JOptionPane.showMessageDialog( this, "Attribute size is not correct!", "Warning", JOptionPane.WARNING_MESSAGE );
                return false;
            }
        }

        return true;
    }


    /**
     * Returns attribute name as string.
     *
     * @return attribute name as string.
     */
    public String getAttrName() {
        return txtAttrName.getText();
    }


    /**
     * Returns attribute type as ListElem.
     *
     * @return attribute type as ListElem.
     */
    public ListElem getAttrType() {
        return (ListElem)cmbAttrType.getSelectedItem();
    }


    /**
     * Returns attribute size as Integer or null.
     *
     * @return attribute size as Integer or null.
     */
    public Integer getAttrSize() {
        
        // Returns null for any size below zero and does not look at the selected type, so a size
        // left over from a String selection is still returned.
        int sz = UIUtils.strToInt( txtAttrSize.getText(), -1 );
        
        if( sz < 0 )
            return null;

        return new Integer( sz );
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
     * Checks entered by a user data.
     *
     */
    public boolean handleOkAction() {

        // The warning dialog has already been shown inside isInputValid when this returns false.
        if( !isInputValid() )
            return false;

        return true;
    }


    /**
     * A callback called upon pressing CANCEL. Does nothing.
     */
    public boolean handleCancelAction() {
        return true;
    }
}
