/*
 * UI tests of PrjPostgisDsPane that need a running PostGIS server. Before each test, a uniquely
 * named table with a MultiPolygon geometry column is created, and it is dropped afterwards. Each
 * test drives the pane's "New Database" dialog by filling its text fields and clicking OK, then
 * reads any message shown. The tests check that the database's tables are offered as layers, that
 * OK needs both a database and a selected layer, and that bad parameters are reported.
 */
package org.altevex.gis.ui.prj;

import static org.altevex.gis.TestMaps.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.altevex.gis.TestData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Against the local PostGIS: database gisdb, user gis / gis. */
public class PrjPostgisDsPaneTest {

    /**
     * Appends the current nanoTime in base 36 so that each test gets its own table. The leading
     * letter keeps the name a valid unquoted SQL identifier even when the digits start with a
     * number.
     */
    private final String table = "t" + Long.toString(System.nanoTime(), 36);

    @Before
    public void createTable() throws Exception {
        TestData.sql("CREATE TABLE " + table + " (gid serial PRIMARY KEY, geom geometry(MultiPolygon, 32633))");
    }

    @After
    public void dropTable() throws Exception {
        TestData.sql("DROP TABLE " + table);
    }

    /** Presses "New Database", types host, port, database, user and password, presses OK. */
    private static String newDatabase(PrjPostgisDsPane pane, String port, String passwd) throws Exception {
        button(pane, "New Database").doClick();
        // The fields are addressed by position in the order find returns them: 0 host, 1 port, 2
        // database, 4 user and 5 password. Field 3 is left as it is. A change in the dialog's
        // layout breaks these indexes.
        List<JTextField> f = find(pane, JTextField.class);
        f.get(0).setText(TestData.PG_HOST);
        f.get(1).setText(port);
        f.get(2).setText("gisdb");
        f.get(4).setText("gis");
        f.get(5).setText(passwd);
        // Returns whatever message shown(...) captures while OK is pressed. The tests expect null
        // when the database was added, and the error text otherwise.
        return shown(() -> button(pane, "OK").doClick());
    }

    private static JButton button(PrjPostgisDsPane pane, String text) {
        // The first button whose text matches exactly is returned; with no match the result is
        // null and the caller's doClick throws.
        for (JButton b : find(pane, JButton.class)) if (b.getText().equals(text)) return b;
        return null;
    }

    @Test
    public void newDatabaseOffersItsTablesAsLayers() throws Exception {
        PrjPostgisDsPane pane = new PrjPostgisDsPane(null);
        assertNull(newDatabase(pane, "5432", "gis"));
        // The second combo box of the pane lists the tables of the chosen database.
        JComboBox layers = find(pane, JComboBox.class).get(1);
        layers.setSelectedIndex(-1);
        // With no layer selected, OK is refused even though a database exists.
        assertFalse(pane.handleOkAction());
        layers.setSelectedItem(table);

        assertTrue(pane.handleOkAction());
        assertEquals(table, pane.getSelMapLayerID());
        assertEquals(1, pane.getAvMapDataSources().size());
        LayerListModel list = new LayerListModel();
        list.addPostgisItem(pane.getSelMapDataSource(), pane.getSelMapLayerID());
        // A PostGIS entry shows the table, its geometry type, then the database name and host:port
        // instead of a file path.
        assertEquals(table + " [ Polygon layer ] - gisdb, " + TestData.PG_HOST + ":5432", list.getElementAt(0));
    }

    @Test
    public void badParametersAreShownAndOkNeedsADatabase() throws Exception {
        PrjPostgisDsPane pane = new PrjPostgisDsPane(null);
        // A password of a single space counts as not set.
        assertEquals("Error creating a new data source! Details: java.lang.Exception: Password is not set!",
                newDatabase(pane, "5432", " "));
        // A port that is not a number reaches the message as a NumberFormatException.
        assertTrue(newDatabase(pane, "x", "gis").startsWith(
                "Error creating a new data source! Details: java.lang.NumberFormatException"));
        // Only failed attempts so far, so there is no database and OK is refused.
        assertFalse(pane.handleOkAction());
        // The error message for this port includes the ":15432/gisdb" part of the connection
        // address.
        assertTrue(newDatabase(pane, "15432", "gis").contains(":15432/gisdb"));
    }
}
