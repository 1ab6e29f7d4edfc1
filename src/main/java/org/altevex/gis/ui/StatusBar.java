/*
 * Draws a thin bar with a wide left label for free-text hints and a narrow right label showing the
 * name of the current map mode. Callers push values through displayHint and displayMapState, and
 * the bar keeps no other state.
 */
package org.altevex.gis.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <p>Title: StatusBar</p>
 * <p>Description: <br>
 *    Lightweight status bar.
 *  </p>
 *
 */

public class StatusBar extends JPanel
{
  private JLabel lblHint                  = new JLabel();
  private JLabel lblMapState              = new JLabel();
  /**
   * Preferred size of the whole bar; its height of 26 fits the two labels, which are 24 high, plus
   * the border.
   */
  private Dimension d_350x26              = new Dimension( 350, 26 );
  private Font arial12p                   = new Font( "Arial", Font.PLAIN, 12 );

  public StatusBar()
  {
    super();
    initStatusBar();
  }

  private void initStatusBar()
  {
    this.setLayout( new BorderLayout() );
    this.setPreferredSize( d_350x26 );
    // The outer empty border adds padding, and the inner matte border draws a one-pixel dark line
    // along the top only.
    this.setBorder( BorderFactory.createCompoundBorder( 
         BorderFactory.createEmptyBorder( 2, 1, 2, 1 ),
         BorderFactory.createMatteBorder( 1, 0, 0, 0, Color.DARK_GRAY ) 
    )  );

    JPanel infoPanels = new JPanel();
    infoPanels.setLayout( new BorderLayout() );
    infoPanels.setBorder( BorderFactory.createEmptyBorder( 1, 2, 1, 2 ) );
    JPanel pane1 = new JPanel( new BorderLayout() );
    pane1.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
    lblHint.setFont( arial12p );
    lblHint.setPreferredSize( new Dimension( 250, 24 ) );
    lblHint.setHorizontalAlignment( SwingConstants.LEFT );
    pane1.add( lblHint, "Center" );
    infoPanels.add( pane1, "Center" );

    JPanel wrapper = new JPanel();
    wrapper.setLayout( new BoxLayout( wrapper, BoxLayout.LINE_AXIS ) );
    JPanel pane2 = new JPanel( new BorderLayout() );
    // The matte border draws a one-pixel dark divider on the left, separating the mode label from
    // the hint.
    pane2.setBorder( BorderFactory.createCompoundBorder(
       BorderFactory.createMatteBorder( 0, 1, 0, 0, Color.DARK_GRAY ), 
       BorderFactory.createEmptyBorder( 0, 4, 0, 4 ) )
    );
    lblMapState.setFont( arial12p );
    lblMapState.setPreferredSize( new Dimension( 80, 24 ) );
    lblMapState.setHorizontalAlignment( SwingConstants.CENTER );
    pane2.add( lblMapState, "Center" );
    wrapper.add( pane2 );
    infoPanels.add( wrapper, "East" );
    this.add( infoPanels, "North" );
  }

  /**
   * Replaces the whole hint text; there is no queue or timeout.
   */
  public void displayHint( String hint )
  {
    lblHint.setText( hint );
  }

  /**
   * Codes 1 to 9 map to fixed upper-case mode names. Any other value, including 0 or a negative
   * number, shows UNKNOWN. For example, 5 shows PAN.
   */
  public void displayMapState( int state )
  {
    switch( state )
    {
      case 1:

        lblMapState.setText( "VIEW ATTRS" );
        break;

      case 2:

        lblMapState.setText( "SELECT" );
        break;

      case 3:

        lblMapState.setText( "ZOOM IN" );
        break;

      case 4:

        lblMapState.setText( "ZOOM OUT" );
        break;

      case 5:

        lblMapState.setText( "PAN" );
        break;

      case 6:

        lblMapState.setText( "DISTANCE" );
        break;

      case 7:

        lblMapState.setText( "ADD" );
        break;

      case 8:

        lblMapState.setText( "CAPTURE" );
        break;

      case 9:

        lblMapState.setText( "MOVE" );
        break;

      default:

        lblMapState.setText( "UNKNOWN" );
        break;
    }
  }
}
