/*
 * Drives the map's view, selection, refresh and measure jobs through the main menu and mouse
 * gestures on the MapPane. After each job it checks the MapController's extent or selection, or
 * pixels of the painted canvas. Each test gets a fresh frame from TestData and a temporary data
 * folder, and tearDown disposes the frame so no state passes between tests. Mouse positions are
 * given in map units and handed to mapMouse with the pane, so each expected extent can be worked
 * out straight from the coordinates.
 */
package org.altevex.gis;

import static org.altevex.gis.GuiDriver.*;
import static org.junit.Assert.*;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapPane;
import com.decerns.gislib2.utils.LayerEditorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The view and measure jobs, run through the menu and the map canvas. */
public class MapViewJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainFrame f;
    private File dir;

    @Before
    public void setUp() throws Exception {
        f = TestData.frame();
        dir = tmp.newFolder("data");
    }

    @After
    public void tearDown() {
        TestData.dispose();
    }

    private MapController mc() {
        return f.getActivePrj().getMapController();
    }

    private MapPane pane() {
        return onEdt(() -> find(f, MapPane.class, null));
    }

    private void mouse(double x1, double y1, double x2, double y2) {
        // The last argument is the click count; the distance test calls mapMouse with 2 directly
        // when it needs a double click.
        mapMouse(pane(), x1, y1, x2, y2, 1);
    }

    private void assertExtent(double x, double y, double w, double h) {
        Rectangle2D r = mc().getMapExtent();
        // Compares x, y, width and height with a tolerance of one map unit, so differences below
        // one unit still pass.
        assertArrayEquals(new double[] {x, y, w, h}, new double[] {r.getX(), r.getY(), r.getWidth(), r.getHeight()}, 1);
    }

    /** The canvas as it paints itself now. */
    private BufferedImage shot() {
        MapPane p = pane();
        // Paints on the event dispatch thread into an off-screen RGB image the size of the pane,
        // so pixels can be read without capturing the screen.
        return onEdt(() -> {
            BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
            p.paint(img.getGraphics());
            return img;
        });
    }

    @Test
    public void zoomInOutAndPanMoveTheExtentWithTheMouse() throws Exception {
        menuFile(f, "layer03", TestData.polys(dir));
        menu(f, "view02");
        // In zoom-in mode (view02), a drag box from (500000,6000000) to (500100,6000100) becomes
        // the new 100 by 100 extent.
        mouse(500000, 6000000, 500100, 6000100);
        assertExtent(500000, 6000000, 100, 100);
        menu(f, "view03");
        // Zoom-out clicked at the centre (500050,6000050) doubles the size about that point:
        // 500050 - 100 = 499950, giving a 200 by 200 extent.
        mouse(500050, 6000050, 500050, 6000050);
        assertExtent(499950, 5999950, 200, 200);
        menu(f, "view01");
        // Pan dragged by (+30,+40) shifts the extent the opposite way, keeping its size: 499950 -
        // 30 = 499920 and 5999950 - 40 = 5999910.
        mouse(500050, 6000050, 500080, 6000090);
        assertExtent(499920, 5999910, 200, 200);
    }

    @Test
    public void zoomToActiveLayerFullExtentAndPreviousExtent() throws Exception {
        menuFile(f, "layer04", TestData.depth(dir));
        menuFile(f, "layer03", TestData.polys(dir));
        // The grid alone covers 100 by 100 from (500000,6000000), while the grid and polygons
        // together cover 200 by 100.
        Rectangle2D grid = new Rectangle2D.Double(500000, 6000000, 100, 100), all = new Rectangle2D.Double(500000, 6000000, 200, 100);
        menu(f, "view06");
        assertEquals(all, mc().getMapExtent());
        menu(f, "view05");
        assertEquals(grid, mc().getMapExtent());
        // view04 brings back the combined extent that view05 replaced.
        menu(f, "view04");
        assertEquals(all, mc().getMapExtent());
    }

    @Test
    public void selectedFeaturesAreZoomedToAndCleared() throws Exception {
        menuFile(f, "layer03", TestData.polys(dir));
        menu(f, "view07");
        // In select mode a click inside polys.1 selects it, and the following drag box selects
        // polys.2 and polys.3 in its place.
        mouse(500050, 6000050, 500050, 6000050);
        assertEquals("[polys.1]", String.valueOf(mc().getSelectedFeatureIds()));
        mouse(500120, 6000020, 500180, 6000080);
        assertEquals("[polys.2, polys.3]", String.valueOf(mc().getSelectedFeatureIds()));
        menu(f, "view08");
        // Zooming to the selection gives the 100 by 100 square that holds both selected polygons.
        assertEquals(new Rectangle2D.Double(500100, 6000000, 100, 100), mc().getMapExtent());
        menu(f, "view09");
        // Clearing leaves the selection null, not an empty collection.
        assertNull(mc().getSelectedFeatureIds());
    }

    @Test
    public void refreshRedrawsDataChangedBehindTheMap() throws Exception {
        menuFile(f, "layer03", TestData.polys(dir));
        mapUnitPixels(pane(), 499900, 5999900);
        // The row is counted from the bottom edge because screen rows grow downward while map y
        // grows upward.
        int x = 150, y = pane().getHeight() - 150;
        assertNotEquals(Color.WHITE.getRGB(), shot().getRGB(x, y));
        // Deleting through LayerEditorUtils changes the layer's data without asking the pane to
        // redraw, so the next shot still shows the polygon until view12.
        onEdt(() -> LayerEditorUtils.deleteFeatures(mc().getMapData().getMapLayerByID("polys"), new Vector<>(Arrays.asList("polys.1"))));
        assertNotEquals(Color.WHITE.getRGB(), shot().getRGB(x, y));
        menu(f, "view12");
        assertEquals(Color.WHITE.getRGB(), shot().getRGB(x, y));
    }

    @Test
    public void measureDistanceModeShowsTheLengthOfTheClickedLine() throws Exception {
        menuFile(f, "layer03", TestData.lines(dir));
        mapUnitPixels(pane(), 499900, 5999900);
        menu(f, "analysis01");
        // Three clicks at (500000,6000000), (500030,6000040) and (500030,6000100) make legs of 50
        // m and 60 m, 110 m in all; the double click at the last point ends the line.
        mouse(500000, 6000000, 500000, 6000000);
        mouse(500030, 6000040, 500030, 6000040);
        mouse(500030, 6000100, 500030, 6000100);
        mapMouse(pane(), 500030, 6000100, 500030, 6000100, 2);
        // The expected banner is 30 white rows with black antialiased Dialog bold 12 text at
        // (10,20). The canvas's top 30 rows must match it pixel for pixel, so any change of font,
        // position or number format fails.
        BufferedImage shown = shot(), expected = new BufferedImage(shown.getWidth(), 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = expected.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, shown.getWidth(), 30);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font("Dialog", Font.BOLD, 12));
        g.setColor(Color.BLACK);
        g.drawString("Distance: 110.00 m (0.110 km)", 10, 20);
        int w = shown.getWidth();
        assertArrayEquals(expected.getRGB(0, 0, w, 30, null, 0, w), shown.getRGB(0, 0, w, 30, null, 0, w));
    }

    @Test
    public void measureSelectedFeaturesReportsAreaAndPerimeter() throws Exception {
        menuFile(f, "layer03", TestData.polys(dir));
        menu(f, "view07");
        mouse(500050, 6000050, 500050, 6000050);
        menu(f, "analysis06");
        // polys.1 is a 100 by 100 square, hence an area of 10000 sq.m and a perimeter of 400 m;
        // answerOption presses OK and returns the message text.
        assertEquals("Selected features area is \n10000.00 sq.m\n\nSelected features perimeter/length is \n400.00 m\n\n", answerOption("OK"));
    }
}
