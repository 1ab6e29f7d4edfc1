/*
 * Holds a GIS project's map controller, data source manager, spatial alternatives and network
 * diagram settings, and converts them to and from a PROJECT XML document. The file constructor
 * parses that XML and checks that every FILEURL resolves through SettingsPane before it builds the
 * data source manager. It then recreates each MAPLAYER from its data source and adds it through
 * addLayer, which keeps every layer on one CRS; toXml writes the same elements back. The backups
 * map and backupDir are shared by three methods: backupShapeFiles fills them,
 * restoreBackedupShapeFiles copies the files back, and removeBackedupShapeFiles deletes the files
 * and empties both.
 */
package org.altevex.gis;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapData;
import com.decerns.gislib2.utils.GisUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.measure.unit.Unit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.altevex.gis.data.MapDataSource;
import org.altevex.gis.data.MapDataSourceManager;
import org.altevex.gis.data.ShapeMapDataSource;
import org.altevex.gis.ui.prj.SettingsPane;
import org.altevex.gis.utils.Utils;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.map.MapLayer;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A GIS project: map layers (MapController) over their data sources, spatial alternatives and the
 * network diagram settings; saved as a .d2g XML file. Shape files edited in the map are backed up
 * on the first edit and restored on close unless the project was saved in between.
 */
public class Project {

    /**
     * The reader and toXml both use this pattern, so CDATE round-trips. It has no zone field, so
     * both ends use the JVM default time zone, and seconds are the finest unit kept.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String name;
    private String description;
    /**
     * Time of construction; the file constructor replaces it only when a CDATE element exists.
     */
    private Date creationDate = new Date();
    /**
     * The file constructor replaces this and mapDsManager, so these initial values only matter for
     * the name/description constructor.
     */
    private MapController mapController = new MapController();
    private MapDataSourceManager mapDsManager = new MapDataSourceManager();
    private SpatialAlts spatialAlts;
    private NetDiaConf netDiaConf;
    /**
     * Null until a file is opened or setPrjFile is called; the file constructor assigns it last,
     * so it is set only after the whole load succeeded.
     */
    private File prjFile = null;
    /** Folder of the shape file backups (null when there are none) and the backup folder of each shape file. */
    private File backupDir = null;
    /**
     * Keyed by absolute .shp file and mapped to its numbered subfolder of backupDir; a key that is
     * present means that file is not copied again until the backups are removed.
     */
    private final LinkedHashMap<File, File> backups = new LinkedHashMap<File, File>();

    public Project(String name, String description) {
        this.name = name;
        this.description = description;
        // SpatialAlts gets this project as its parent here; the file constructor has to set the
        // parent separately.
        spatialAlts = new SpatialAlts(this);
        netDiaConf = new NetDiaConf();
    }

    /**
     * Opens a project file written by toXml. Data files are looked up by name through
     * SettingsPane.searchResourcePath.
     */
    public Project(File prjFile) throws Exception {
        Element root;
        try {
            // Any parse failure is rethrown with the file name and the parser's message, keeping
            // the cause.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(prjFile).getDocumentElement();
        } catch (Exception ex) {
            throw new Exception("Project - File \"" + prjFile + "\" is not a correct project file! Details: " + ex.getMessage(), ex);
        }
        // PRJNAME is read before the tag check, so a wrong root element and a missing name give
        // the same "not a project file" error.
        name = text(root, "PRJNAME");
        if (!root.getTagName().equals("PROJECT") || name == null) {
            throw new Exception("Project - File \"" + prjFile + "\" is not a project file!");
        }
        description = text(root, "PRJDESCR");
        String date = text(root, "CDATE");
        if (date != null) {
            // A CDATE that does not match DATE_FORMAT throws ParseException out of the
            // constructor.
            creationDate = new SimpleDateFormat(DATE_FORMAT).parse(date);
        }
        Element dsElem = childElement(root, "DATASOURCES");
        NodeList urls = dsElem.getElementsByTagName("FILEURL");
        // Every referenced file is checked before any data source is opened, so a missing file
        // fails early and the error names it; getElementsByTagName finds FILEURL at any depth
        // under DATASOURCES.
        for (int i = 0; i < urls.getLength(); i++) {
            String fname = urls.item(i).getTextContent().trim();
            if (SettingsPane.searchResourcePath(fname) == null) {
                throw new Exception("Project - Data file \"" + fname
                        + "\" is not found in the working folder, the classpath or the resource search paths!");
            }
        }
        mapDsManager = new MapDataSourceManager(dsElem);
        NodeList layerNodes = childElement(root, "MAPLAYERS").getElementsByTagName("MAPLAYER");
        Vector<MapLayer> layers = new Vector<MapLayer>();
        for (int i = 0; i < layerNodes.getLength(); i++) {
            Element le = (Element) layerNodes.item(i);
            String lid = text(le, "LAYERID");
            // Each MAPLAYER's LAYERID must belong to a data source, otherwise loading stops.
            MapDataSource ds = mapDsManager.getDataSourceByLid(lid);
            if (ds == null) {
                throw new Exception("Project - No data source holds the map layer \"" + lid + "\"!");
            }
            // Layers are only collected here and added later, because which MapController is built
            // depends on the first layer's CRS.
            MapLayer layer = createMapLayer(ds, lid);
            layer.setTitle(text(le, "TITLE"));
            layers.addElement(layer);
        }
        // The stored units count only for a local CRS (as in PrjConfigPane); otherwise the CRS gives them.
        String units = text(root, "MAPUNITS");
        // An empty layer list counts as local, so stored units apply. If the first layer has a
        // non-local CRS, MAPUNITS is ignored and a default controller is used.
        boolean local = layers.isEmpty() || GisUtils.isLocalCRS(layers.get(0).getFeatureSource().getSchema().getCoordinateReferenceSystem());
        mapController = units != null && local ? new MapController(Unit.valueOf(units)) : new MapController();
        for (int i = 0; i < layers.size(); i++) {
            addLayer(layers.get(i));
            // Node i and layer i correspond because each MAPLAYER node added exactly one layer.
            // Only the literal text "false" hides a layer; a missing VISIBLE element leaves it
            // visible.
            String visible = text((Element) layerNodes.item(i), "VISIBLE");
            mapController.getMapData().setVisible(GisUtils.getMapLayerID(layers.get(i)), !"false".equals(visible));
        }
        // The first layer in file order becomes the active one.
        mapController.setActiveLayerName(0);
        spatialAlts = new SpatialAlts(root);
        spatialAlts.setParentPrj(this);
        netDiaConf = new NetDiaConf(root);
        this.prjFile = prjFile;
    }

    /**
     * Returns null when the element is absent, which the PRJNAME check and the optional elements
     * rely on.
     */
    private static String text(Element parent, String tag) {
        return com.decerns.gislib2.utils.Utils.getSimpleElemValueAsStr(parent, tag);
    }

    /**
     * Takes the first matching element at any depth and throws when there is none, so DATASOURCES
     * and MAPLAYERS are required.
     */
    private static Element childElement(Element parent, String tag) throws Exception {
        NodeList nl = parent.getElementsByTagName(tag);
        if (nl.getLength() == 0) {
            throw new Exception("Project - The project file has no " + tag + " element!");
        }
        return (Element) nl.item(0);
    }

    public String getName() {
        return name;
    }

    /** The name as PrjConfigPane gives it, i.e. already XML-escaped. */
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    /** The description as PrjConfigPane gives it, i.e. already XML-escaped. */
    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public boolean isValid() {
        // A name that is blank after trimming makes the project invalid.
        return name != null && name.trim().length() > 0 && mapController != null && mapDsManager != null;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public MapDataSourceManager getMapDsManager() {
        return mapDsManager;
    }

    public void setMapDsManager(MapDataSourceManager mapDsManager) {
        this.mapDsManager = mapDsManager;
    }

    public SpatialAlts getSpatialAlts() {
        return spatialAlts;
    }

    public NetDiaConf getNetDiaConf() {
        return netDiaConf;
    }

    public boolean isNetDiaConfValid() {
        return netDiaConf != null && netDiaConf.isValid();
    }

    public File getPrjFile() {
        return prjFile;
    }

    public void setPrjFile(File prjFile) {
        this.prjFile = prjFile;
    }

    /**
     * Adds the layer of the data source to the map (layerId is needed only for PostGIS) and
     * registers the source unless it is there already. The layer must have the map's CRS.
     */
    public void addMapLayer(MapDataSource ds, String layerId, String title) throws Exception {
        if (ds == null) {
            throw new Exception("Project.addMapLayer: Layer data source is not specified!");
        }
        // If an equal source is already registered, its instance is used, so layers share one open
        // store and the source is not registered twice.
        int index = mapDsManager.getDataSourceIndex(ds);
        if (index >= 0) {
            ds = mapDsManager.getDataSource(index);
        }
        MapLayer layer = createMapLayer(ds, layerId);
        if (title != null) {
            layer.setTitle(title);
        }
        // addLayer can throw on a CRS mismatch. Registration happens only after it succeeds, so a
        // rejected layer leaves the manager unchanged.
        addLayer(layer);
        if (index < 0) {
            mapDsManager.addDataSource(ds);
        }
        // The first layer added to an empty map becomes the active one.
        if (mapController.getActiveLayerName() == null) {
            mapController.setActiveLayerName(0);
        }
    }

    /** The map layer as ui/prj/LayerListModel builds it. */
    private static MapLayer createMapLayer(MapDataSource ds, String layerId) throws Exception {
        // Shape stores have one feature source; PostGIS stores need the table id; the three grid
        // types all wrap their coverage reader in the layer.
        switch (ds.getType()) {
            case MapDataSource.DS_SHAPE:
                return new MapLayer(((ShapefileDataStore) ds.getDataSource()).getFeatureSource(), null);
            case MapDataSource.DS_POSTGIS:
                if (layerId == null) {
                    throw new Exception("Project.addMapLayer: Layer ID is not specified!");
                }
                return new MapLayer(((DataStore) ds.getDataSource()).getFeatureSource(layerId), null);
            case MapDataSource.DS_ARCGRID:
            case MapDataSource.DS_WORLDIMAGE:
            case MapDataSource.DS_GEOTIFF:
                return new MapLayer((AbstractGridCoverage2DReader) ds.getDataSource(), null);
            default:
                throw new Exception("Project.addMapLayer: Unknown data source type (" + ds.getType() + ")!");
        }
    }

    private void addLayer(MapLayer layer) throws Exception {
        MapData md = mapController.getMapData();
        CoordinateReferenceSystem mapCrs = md.getCoordinateReferenceSystem();
        CoordinateReferenceSystem crs = layer.getFeatureSource().getSchema().getCoordinateReferenceSystem();
        // A map without a CRS (local) takes only layers without one.
        if (md.getMapLayerCount() > 0
                && !(GisUtils.isLocalCRS(mapCrs) == GisUtils.isLocalCRS(crs) && GisUtils.checkCrsCompatibility(mapCrs, crs))) {
            // The first layer is always accepted. For later ones, both CRSs must be local or both
            // non-local, and they must pass the compatibility check; a layer without a CRS on a
            // map with a projected CRS is rejected.
            throw new Exception("Project.addMapLayer: CRS of layer \"" + GisUtils.getMapLayerID(layer)
                    + "\" is incorrect! All layers must have the same CRS!");
        }
        md.addMapLayer(layer);
    }

    /**
     * Removes the layer from the map. Its file data source is dropped (and released) when no other
     * layer uses it; PostGIS connections stay, as they are shared with the application's list.
     */
    public void deleteLayer(String layerId) throws Exception {
        MapData md = mapController.getMapData();
        // An unknown id throws before anything is changed.
        if (md.getMapLayerByID(layerId) == null) {
            throw new Exception("Project.deleteLayer: Map layer \"" + layerId + "\" is not found!");
        }
        // The source index is looked up while the layer still exists, because the lookup goes by
        // layer id.
        int index = mapDsManager.getDataSourceIndexByLid(layerId);
        md.removeMapLayer(layerId);
        // Without a data source, or for PostGIS, only the layer is removed.
        if (index < 0 || mapDsManager.getDataSource(index).getType() == MapDataSource.DS_POSTGIS) {
            return;
        }
        // If any remaining layer still maps to the same source index, the source is kept.
        for (int i = 0; i < md.getMapLayerCount(); i++) {
            if (mapDsManager.getDataSourceIndexByLid(GisUtils.getMapLayerID(md.getMapLayerByIndex(i))) == index) {
                return;
            }
        }
        // The source object is taken before removal so it can still be released. Only grid readers
        // are disposed here.
        Object src = mapDsManager.getDataSource(index).getDataSource();
        mapDsManager.removeDataSource(index);
        if (src instanceof AbstractGridCoverage2DReader) {
            ((AbstractGridCoverage2DReader) src).dispose();
        }
    }

    /**
     * Copies the files of every shape data source not backed up yet, so a rollback returns to the
     * state of the last save or open.
     */
    public void backupShapeFiles() {
        // A missing manager or no shape list means there is nothing to back up.
        Vector<MapDataSource> shapes = mapDsManager == null ? null : mapDsManager.getDataSourceByType(MapDataSource.DS_SHAPE);
        if (shapes == null) {
            return;
        }
        try {
            for (MapDataSource ds : shapes) {
                File shp = ((ShapeMapDataSource) ds).getShapeFile().getAbsoluteFile();
                // Files already backed up are skipped, so each backup holds the state from the
                // first call after the last save or open.
                if (backups.containsKey(shp)) {
                    continue;
                }
                // The backup folder is created lazily under the user dir, or the temp dir when
                // that is null or empty; createDirectories makes sure the base exists first.
                if (backupDir == null) {
                    String base = AppStarter.getUserDir();
                    File baseDir = new File(base == null || base.isEmpty() ? System.getProperty("java.io.tmpdir") : base);
                    backupDir = Files.createTempDirectory(Files.createDirectories(baseDir.toPath()), "shpbackup").toFile();
                }
                // Subfolders are numbered by the backup count: the first shape gets "0", the next
                // "1". This keeps shape files of the same name from different folders apart.
                File dir = new File(backupDir, String.valueOf(backups.size()));
                dir.mkdir();
                // Copies every file in the .shp's folder whose name without its last extension
                // matches, for example roads.shp together with roads.dbf and roads.shx.
                String base = baseName(shp.getName());
                for (File f : shp.getParentFile().listFiles()) {
                    if (f.isFile() && baseName(f.getName()).equals(base)) {
                        Utils.copyFileTo(f.getPath(), dir.getPath());
                    }
                }
                // The entry is recorded only after its copies. The catch wraps the whole loop, so
                // one failure also stops backing up the remaining sources.
                backups.put(shp, dir);
            }
        } catch (Exception ex) {
            System.err.println("Project.backupShapeFiles - " + ex.toString());
        }
    }

    /**
     * Strips the last extension only: "a.b.shp" gives "a.b". A name starting with its only dot,
     * such as ".shp", is kept whole.
     */
    private static String baseName(String fname) {
        int i = fname.lastIndexOf('.');
        return i > 0 ? fname.substring(0, i) : fname;
    }

    /** Copies the backed up files back (call it after MapData.dispose()) and removes the backup. */
    public void restoreBackedupShapeFiles() {
        // An explicit iterator is used so a failed entry can be removed while iterating.
        for (Iterator<Map.Entry<File, File>> it = backups.entrySet().iterator(); it.hasNext();) {
            Map.Entry<File, File> e = it.next();
            try {
                for (File f : e.getValue().listFiles()) {
                    // Each backed-up file is copied into the folder of the original .shp.
                    Utils.copyFileTo(f.getPath(), e.getKey().getParent());
                }
            } catch (Exception ex) {
                // This backup is left on disk.
                System.err.println("Project.restoreBackedupShapeFiles - " + e.getValue() + ": " + ex.toString());
                // Removing the entry is what keeps the following removeBackedupShapeFiles from
                // deleting this folder.
                it.remove();
            }
        }
        removeBackedupShapeFiles();
    }

    /** Deletes the backups, i.e. commits the edits. */
    public void removeBackedupShapeFiles() {
        try {
            for (File dir : backups.values()) {
                for (File f : dir.listFiles()) {
                    Utils.deleteFile(f.getPath());
                }
                Utils.deleteFile(dir.getPath());
            }
            if (backupDir != null) {
                Utils.deleteFile(backupDir.getPath());
            }
        } catch (Exception ex) {
            System.err.println("Project.removeBackedupShapeFiles - " + ex.toString());
        }
        // The state is cleared even after a failure, so the next backupShapeFiles starts a new
        // folder.
        backups.clear();
        backupDir = null;
    }

    /** The .d2g content; the encoding declared is the one FileWriter writes with. */
    public String toXml() {
        MapData md = mapController.getMapData();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + Charset.defaultCharset().name() + "\"?>");
        // Name and description go through escapeBare, which tolerates text that is already
        // escaped; the other text uses Utils.getXmlFormattedText.
        xml.append("<PROJECT><PRJNAME>").append(escapeBare(name)).append("</PRJNAME>");
        if (description != null) {
            xml.append("<PRJDESCR>").append(escapeBare(description)).append("</PRJDESCR>");
        }
        xml.append("<CDATE>").append(new SimpleDateFormat(DATE_FORMAT).format(creationDate)).append("</CDATE>");
        Unit units = md.getMapUnits();
        // Without units, MAPUNITS is omitted and the reader falls back to a default controller.
        if (units != null) {
            xml.append("<MAPUNITS>").append(Utils.getXmlFormattedText(units.toString())).append("</MAPUNITS>");
        }
        xml.append(mapDsManager.toXml()).append("<MAPLAYERS>");
        for (int i = 0; i < md.getMapLayerCount(); i++) {
            MapLayer layer = md.getMapLayerByIndex(i);
            String lid = GisUtils.getMapLayerID(layer);
            String title = Utils.getXmlFormattedText(layer.getTitle());
            xml.append("<MAPLAYER><LAYERID>").append(Utils.getXmlFormattedText(lid)).append("</LAYERID>");
            // A null title omits TITLE, and the reader then sets a null title.
            if (title != null) {
                xml.append("<TITLE>").append(title).append("</TITLE>");
            }
            // Written as true or false, which matches the reader's check for the text "false".
            xml.append("<VISIBLE>").append(md.isVisible(lid)).append("</VISIBLE></MAPLAYER>");
        }
        xml.append("</MAPLAYERS>");
        // SpatialAlts may produce null, in which case nothing is written for it.
        String spalts = spatialAlts == null ? null : spatialAlts.toXml();
        if (spalts != null) {
            xml.append(spalts);
        }
        if (netDiaConf != null) {
            xml.append(netDiaConf.toXml());
        }
        return xml.append("</PROJECT>").toString();
    }

    /** Escapes < > and the & that do not start an entity, so escaped and plain text both stay as meant. */
    private static String escapeBare(String text) {
        // The lookahead keeps existing entities. For example, "a &amp; b & c<d" becomes "a &amp; b
        // &amp; c&lt;d", and "&#38;" stays unchanged.
        return text.replaceAll("&(?!(amp|lt|gt|apos|quot|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
