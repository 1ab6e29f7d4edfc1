/*
 * Builds a two-page wizard that connects to a PostGIS database and lets the user pick one
 * spatial_ref_sys entry, whose srtext is then returned as WKT. createWzrdPages must run first,
 * because it creates both pages. initCrsListModel and getSelectedCrsAsWkt pass their calls on to
 * those pages. On Next, the first page opens the JDBC connection and passes it through the outer
 * class to the second page. The second page loads the list and filters it with SQL conditions
 * built from two text fields. On its Next, it stores the selected WKT and closes the connection;
 * Back clears it, and Cancel drops the selection and closes the connection.
 */
package org.altevex.gis.ui.layer.creator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.DataSource;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UIUtils;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.ui.utils.WzrdContainerItem;
import org.altevex.gis.utils.DbUtils;

/**
 * This component holds dialog to select CRS defined in a PostGIS database
 * that is defined by a user.
 *
 */
public class PostgisCrsFinder {
  /**
   * Both pages are set by createWzrdPages and stay null until then, so the methods below need it
   * to have run.
   */
  private PageContent1 pageContent1 = null;
  private PageContent2 pageContent2 = null;

  
  public PostgisCrsFinder() {
  }//end constructor
  
  
  /**
   * Creates pages for the dialog to select CRS defined in a PostGIS database
   * that is defined by a user.
   * @return Vector of the component pages(elements). 
   */
  public Vector<WzrdContainerItem> createWzrdPages() {
    // The order in the vector is the wizard's step order: connection parameters first, then the
    // CRS list.
    Vector<WzrdContainerItem> vec = 
      new Vector<WzrdContainerItem>();
    pageContent1 = new PageContent1(this);
    vec.addElement(pageContent1);
    pageContent2 = new PageContent2(this);
    vec.addElement(pageContent2);
    return vec;
  }//end createWzrdPages
  
  
  /**
   * The first page calls this once a connection is open; the second page keeps that connection and
   * fills its list from it.
   */
  public void initCrsListModel(Connection dbcon) {
    this.pageContent2.initCrsListModel(dbcon);
  }//end initCrsListModel
  
  
  /**
   * This is null until the second page's Next succeeds, and becomes null again after that page's
   * Back or Cancel.
   */
  public String getSelectedCrsAsWkt() {
    return pageContent2.getSelCrsWkt();
  }//end getSelectedCrsAsWkt
  
  //-------------------------------- Pages ----------------------------------
  
  /**
   * The first page of the CRS selector dialog.
   * Allows the user to specify connection parameters 
   * to the PostGIS database.
   *
   */
  class PageContent1 extends JPanel implements WzrdContainerItem {
    
    private PostgisCrsFinder parent = null;
    /**
     * A new connection is opened on each successful Next; the second page closes this same
     * connection on its Next or Cancel.
     */
    private Connection dbConnection = null;
    
    private JTextField txtHostIP = new JTextField();
    /**
     * The default text matches the fallback that processNext passes to UIUtils.strToInt along with
     * the port text.
     */
    private JTextField txtPort = new JTextField("5432");
    private JTextField txtDatabase = new JTextField();
    private JTextField txtSchema = new JTextField("public");
    private JTextField txtUser = new JTextField();
    private JPasswordField txtPasswd = new JPasswordField();
    
    /**
     * These label and input widths are passed to every titled field on this page.
     */
    private int lblWidth = 100;
    private int cmpWidth = 150;
    private Font arial12p = new Font("Arial", Font.PLAIN, 12);
    
    
    public PageContent1(PostgisCrsFinder parent) {
      this.parent = parent;
      setLayout(new BorderLayout());
      add(createPageContent(), BorderLayout.NORTH);
    }//end constructor
    
    
    /**
     * Closes a connection that is still open when the page is garbage collected; any error from
     * close is ignored.
     */
    @Override
    public void finalize() {
      try {
        if (dbConnection != null)
          dbConnection.close();
      }
      catch (Exception ex) {
      }
    }//end finalize
    
    
    private JPanel createPageContent() {
      JPanel pane = new JPanel();
      pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
      pane.add(createHeader());
      pane.add(javax.swing.Box.createVerticalStrut(20));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "*Host IP:", lblWidth, arial12p, txtHostIP, cmpWidth, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "*Port:", lblWidth, arial12p, txtPort, cmpWidth, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "*Database:", lblWidth, arial12p, txtDatabase, cmpWidth, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "*Schema:", lblWidth, arial12p, txtSchema, cmpWidth, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "*User Name:", lblWidth, arial12p, txtUser, cmpWidth, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "*Password:", lblWidth, arial12p, txtPasswd, cmpWidth, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(javax.swing.Box.createVerticalGlue());
      return pane;
    }//end createPageContent
    
    
    private JPanel createHeader() {
      JPanel pane = new JPanel(new GridLayout(2,1));
      Dimension d_150x21 = new Dimension(150, 21);
      JLabel label1 = new JLabel("Step 1 of 2");
      label1.setPreferredSize(d_150x21);
      label1.setFont(new Font("Arial", Font.BOLD, 12));
      pane.add( label1 );
      JLabel label2 = new JLabel("Specify PostGIS DB connection parameters.");
      label2.setPreferredSize(d_150x21);
      label2.setFont(arial12p);
      pane.add( label2 );
      return pane;
    }//end createHeader
    
    
    public Connection getDbConnection() {
      return dbConnection;
    }//end getDbConnection
    
    
    public JPanel getContentPane() {
      return this;
    }//end getContentPane
    
    
    /**
     * Each Next opens a fresh connection, so one left from an earlier pass (after Back from page
     * two) is closed first. Any failure in connecting or loading is shown to the user, and
     * returning false keeps the wizard on this page.
     */
    public boolean processNext() {
      try {
        if (dbConnection != null)
          dbConnection.close();
        // The password char array is turned into a String only here, for the DataSource call.
        DataSource ds = DbUtils.getConnectionToPostgresDB(
          txtHostIP.getText(), UIUtils.strToInt(txtPort.getText(), 5432),
          txtDatabase.getText(), txtUser.getText(), new String(txtPasswd.getPassword()));
        dbConnection = ds.getConnection();
        // This fills the second page's list before the wizard moves to it.
        parent.initCrsListModel(dbConnection);
        return true;
      }
      catch (Exception ex) {
        System.err.println("PostgisCrsFinder.processNext - " + ex.toString());
        JOptionPane.showMessageDialog(
            this, "Error establishing database connection! \n Details: " + ex.toString(), 
            "Warning", JOptionPane.WARNING_MESSAGE);
      }//end try
      // This line is reached only after an exception.
      return false;
    }//end processNext
    
    
    public boolean processBack() {
      return true;
    }//end processBack
    
    
    public boolean processCancel() {
      return true;
    }//end processCancel 
    
  }//end class PageContent1
  
  
  
  /**
   * The second page of the CRS selector dialog.
   * Lists CRSs that are defined in the PostGIS meta table
   * and allows to select one of them.
   *
   */
  class PageContent2 extends JPanel implements WzrdContainerItem {
    
    private PostgisCrsFinder parent = null;
    /**
     * This connection comes from the first page, is used by every list reload, and is closed by
     * this page's Next or Cancel.
     */
    private Connection dbcon = null;
    /**
     * This holds the srtext of the element chosen on Next, and is null before Next and after Back
     * or Cancel.
     */
    private String selCrsWkt = null;
    /**
     * The list holds ListElem entries; processNext reads the selected WKT from the entry's name
     * field.
     */
    private JList lstCrs = new JList();
    private JTextField txtSrid = new JTextField();
    private JTextField txtText = new JTextField();
    
    private int lblWidth = 150;
    private Font arial12p = new Font("Arial", Font.PLAIN, 12);
    
    
    public PageContent2(PostgisCrsFinder parent) {
      this.parent = parent;
      setLayout(new BorderLayout());
      add(createPageContent(), BorderLayout.NORTH);
    }//end constructor


    private JPanel createPageContent() {
      JPanel pane = new JPanel();
      pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
      pane.add(createHeader());
      pane.add(javax.swing.Box.createVerticalStrut(20));
      pane.add(
        UiComponentBuilder.createTitledList(
          "*Available CRSs:", lblWidth, arial12p, lstCrs, 325, 150, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(20));
      pane.add(
        UiComponentBuilder.createTxtLabel(
          "Filter list by", lblWidth, new Font("Arial", Font.BOLD, 12)) );
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "SRID ( number,range[1-10],list[1,4] ):", 215, arial12p, txtSrid, 100, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(2));
      pane.add(
        UiComponentBuilder.createTitledTextField(
          "Text ( ex: WGS84, 15N%Clarke 1866 ):", 215, arial12p, txtText, 100, 0) );
      pane.add(javax.swing.Box.createVerticalStrut(2));
      pane.add(createBtnsPanel());
      pane.add(javax.swing.Box.createVerticalStrut(10));
      pane.add(javax.swing.Box.createVerticalGlue());
      return pane;
    }//end createPageContent
    
    
    private JPanel createHeader() {
      JPanel pane = new JPanel(new GridLayout(2,1));
      Dimension d_150x21 = new Dimension(150, 21);
      JLabel label1 = new JLabel("Step 2 of 2");
      label1.setPreferredSize(d_150x21);
      label1.setFont(new Font("Arial", Font.BOLD, 12));
      pane.add( label1 );
      JLabel label2 = new JLabel("Select CRS from the list of available.");
      label2.setPreferredSize(d_150x21);
      label2.setFont(arial12p);
      pane.add( label2 );
      return pane;
    }//end createHeader
    
    
    /**
     * Builds a new model from spatial_ref_sys and appends where as a WHERE clause when it is not
     * blank. For example, where "srid=4326" gives select srid, auth_name, srtext from
     * spatial_ref_sys where srid=4326;. On any error a warning is shown and the model built so
     * far, possibly empty, is returned, so callers always get a non-null model.
     */
    private DefaultListModel createListModel(Connection dbcon, String where) {
      DefaultListModel lmodel = new DefaultListModel();
      try {
        String sql = 
          "select srid, auth_name, srtext from spatial_ref_sys";
        if (where != null && where.trim().length() > 0)
          sql += " where " + where;
        sql += ";";
        // Statement and result set are closed also when the query fails.
        try (Statement st = dbcon.createStatement(); ResultSet rs = st.executeQuery(sql)) {
          while (rs.next()) {
            int srid = rs.getInt("srid");
            String authn = rs.getString("auth_name"); 
            String wkt = rs.getString("srtext");
            ListElem elem = new ListElem(srid,-1,wkt,authn);
            elem.needDescr = false;
            lmodel.addElement(elem);
          }//end while
        }
      }
      catch (Exception ex) {
        System.err.println("PostgisCrsFinder.createListModel - " + ex.toString());
        JOptionPane.showMessageDialog(
          this, "Error loading the list of CRS! Details: " + ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
      }
      return lmodel;
    }//end createListModel
    
    
    private JPanel createBtnsPanel() {
      JPanel pane = new JPanel();
      pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
      Dimension d_80x21 = new Dimension(80, 21);
      JButton btnApply = new JButton("Apply");
      btnApply.setFont(arial12p);
      btnApply.setPreferredSize(d_80x21);
      btnApply.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          handleApplyAction();
        }
      });
      pane.add(btnApply);
      pane.add(javax.swing.Box.createHorizontalStrut(2));
      JButton btnReset = new JButton("Reset");
      btnReset.setFont(arial12p);
      btnReset.setPreferredSize(d_80x21);
      btnReset.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          handleResetAction();
        }
      });
      pane.add(btnReset);
      return pane;
    }//end createBtnsPanel
    
    
    /**
     * Joins the SRID and text filters with AND. A comma after the first character gives an IN list
     * ("1,4" → srid in (1,4)). Otherwise a dash after the first character gives a range ("1-10" →
     * (srid >= 1 and srid <= 10)). Otherwise the input becomes an equality ("4326" → srid=4326). A
     * leading '-' is not taken as a range. When both fields are empty the fragment is empty, which
     * reloads the full list.
     */
    private void handleApplyAction() {
      String q = "";
      String srid = txtSrid.getText();
      if (srid != null && srid.trim().length() > 0) {
        if (srid.indexOf(',') > 0)
          q += "srid in (" + srid + ")";
        else if (srid.indexOf('-') > 0) {
          // A range with no upper end keeps its empty part and fails in the query, as other
          // malformed filters do.
          String[] arr = srid.split("-", -1);
          q += "(srid >= " + arr[0] + " and srid <= " + arr[1] + ")";
        }
        else
          q += "srid=" + srid;
      }
      String txt = txtText.getText();
      // The text is wrapped in % wildcards, and a % typed by the user also works as a wildcard. So
      // "15N%Clarke 1866" matches srtext that contains 15N followed later by Clarke 1866.
      if (txt != null && txt.trim().length() > 0) { 
        if (q.length() > 0) q += " and ";
        // single quotes are doubled so the text stays inside the SQL literal
        q += "srtext like '%" + txt.replace("'", "''") + "%'";
      }
      // Setting a new model drops any current selection.
      lstCrs.setModel(createListModel(dbcon, q));
    }//end handleApplyAction
    
    
    /**
     * Clears both filter fields and reloads the full, unfiltered list over the same connection.
     */
    private void handleResetAction() {
      txtSrid.setText(null);
      txtText.setText(null);
      lstCrs.setModel(createListModel(dbcon, null));
    }//end handleResetAction
    
    
    /**
     * The connection is stored so that later Apply and Reset can query it again.
     */
    public void initCrsListModel(Connection dbcon) {
      this.dbcon = dbcon;
      lstCrs.setModel(createListModel(dbcon, null));
    }//end initCrsListModel
    
    
    public String getSelCrsWkt() {
      return selCrsWkt;
    }//end getSelCrsWkt
    
    
    public JPanel getContentPane() {
      return this;
    }//end getContentPane

    
    /**
     * Refuses to advance without a selection. Otherwise it keeps the WKT and closes the
     * connection; after that, only the first page's Next opens a new one.
     */
    public boolean processNext() {
      ListElem elem = (ListElem)lstCrs.getSelectedValue();
      if (elem == null) {
        JOptionPane.showMessageDialog(
          this, "No CRS is selected!", "Warning", JOptionPane.WARNING_MESSAGE);
        return false;
      }
      selCrsWkt = elem.name;
      DbUtils.closeConnection(dbcon);
      return true;
    }//end processNext
    
    
    /**
     * Clears the list, the filters and the selection but leaves the connection open; the first
     * page closes it before opening a new one.
     */
    public boolean processBack() {
      lstCrs.setModel(new DefaultListModel());
      txtSrid.setText(null);
      txtText.setText(null);
      selCrsWkt = null;
      return true;
    }//end processBack


    /**
     * Cancel leaves getSelectedCrsAsWkt returning null and releases the connection.
     */
    public boolean processCancel() {
      selCrsWkt = null;
      DbUtils.closeConnection(dbcon);
      return true;
    }//end processCancel 


  }//end class PageContent2
  
  

}//end class PostgisCrsFinder
