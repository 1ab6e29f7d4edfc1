/*
 * Shows one legend panel per layer of the bound MapController and keeps the panels in step with
 * the map in two ways. As a ChangeListener, it compares a flat list of id, title, type and legend
 * per layer with the list last shown, then either rebuilds all panels or only refreshes their
 * visibility. As an Observer, it re-highlights the panel when an active-layer event arrives.
 * Legend panels report clicks and expand/collapse changes back to the pane, and expanded states
 * are stored per layer id so rebuilds restore them. DropHandler turns drops on panels or on the
 * stack into MapData.moveMapLayer calls.
 */
package org.altevex.gis.ui.layer;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.MapData;
import com.decerns.gislib2.MapEvent;
import com.decerns.gislib2.utils.GisUtils;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.altevex.gis.MainFrame;
import org.altevex.gis.ui.layer.leg.LegendPanel;
import org.geotools.map.MapLayer;

/**
 * The "Layer Manager" dock: one LegendPanel per map layer, in map order (index 0 at the top).
 * Rebuilt when the layer list, a title or a legend changes (map change events); visibility is
 * refreshed in place and the active layer (event 4) is highlighted. A legend panel dropped on
 * another one takes its place in the map order; dropped below the last one it goes to the end.
 * @see org.altevex.gis.ui.layer.leg.LegendPanelTransferHandler
 */
public class LayerMngPane extends JPanel implements Observer, ChangeListener {

    private final MainFrame parentFrame;
    private MapController mapController = null;
    /**
     * Holds the panels from top to bottom, followed by a vertical glue.
     */
    private final JPanel stack = new JPanel();
    private final List<LegendPanel> panels = new ArrayList<LegendPanel>();
    /** The highlighted panel, null if none. */
    private LegendPanel selectedPanel = null;
    /** Layer id, title, type and legend of each shown layer: a change means a rebuild. */
    private List<Object> shownLayers = new ArrayList<Object>();
    /**
     * Survives rebuilds and is cleared only when a different controller is bound.
     */
    private final HashMap<String, Boolean> expandedStates = new HashMap<String, Boolean>();
    /**
     * One handler serves the stack and every panel; the drop target component tells it where the
     * drop landed.
     */
    private final DropHandler dropHandler = new DropHandler();

    public LayerMngPane(MainFrame parent) {
        this.parentFrame = parent;
        setLayout(new BorderLayout());
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        // The stack's own drop target catches drops below the last panel.
        new DropTarget(stack, DnDConstants.ACTION_COPY_OR_MOVE, dropHandler);
        JScrollPane scroll = new JScrollPane(stack);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);
    }

    public MainFrame getParentFrame() {
        return parentFrame;
    }

    public static DataFlavor getSupportedDataFlavor() throws ClassNotFoundException {
        // A JVM-local flavor transfers the LegendPanel instance itself, which drop then looks up
        // in panels.
        return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + LegendPanel.class.getName());
    }

    /** Binds the pane to the controller (null = project closed) and shows its layers. */
    public void setMapController(MapController mc) {
        // The old controller is detached first, so events from a closed project no longer reach
        // the pane.
        if (mapController != null) {
            mapController.deleteObserver(this);
            mapController.removeMapChangeListener(this);
        }
        // Rebinding the same controller keeps the expanded states.
        if (mc != mapController) {expandedStates.clear();}
        mapController = mc;
        if (mc != null) {
            mc.addObserver(this);
            mc.addMapChangeListener(this);
        }
        rebuild();
    }

    /** Called by a legend panel on a single click: makes its layer the active one. */
    public void setSelectedLegItem(LegendPanel p) {
        // p is highlighted first and kept selected only when the controller's active layer is p's
        // layer.
        LegendPanel old = selectedPanel;
        selectedPanel = p;
        p.setSelected(true);
        // the controller refuses while its map state is locked: the old highlight stays
        if (!p.equalLayerId(mapController.getActiveLayerName())) {
            p.setSelected(false);
            selectedPanel = old;
        }
    }

    /** Called by a legend panel when its legend is shown or hidden. */
    public void setExpandedState(String layerId, boolean expanded) {
        // The state is stored so the next rebuild restores it; the stack is revalidated because
        // the panel's height changes.
        expandedStates.put(layerId, expanded);
        stack.revalidate();
        stack.repaint();
    }

    /** Map changed: rebuild if the layers differ from the shown ones, else refresh visibility. */
    public void stateChanged(ChangeEvent e) {
        // A renamed title or a changed legend alters the list and forces a rebuild; a visibility
        // toggle alone only refreshes the panels in place.
        if (!layerList().equals(shownLayers)) {
            rebuild();
            return;
        }
        for (LegendPanel lp : panels) {
            lp.setVisibleState(mapController.getMapData().isVisible(lp.getLayerId()), false);
        }
    }

    public void update(Observable o, Object arg) {
        // Only event type 4 is handled here.
        if (arg instanceof MapEvent && ((MapEvent) arg).getEventType() == 4) {
            showActiveLayer();
        }
    }

    private List<Object> layerList() {
        // Four entries per layer in index order, so two layers give eight entries; the list is
        // empty when no controller is bound.
        List<Object> list = new ArrayList<Object>();
        if (mapController == null) {return list;}
        MapData md = mapController.getMapData();
        for (int i = 0; i < md.getMapLayerCount(); i++) {
            MapLayer layer = md.getMapLayerByIndex(i);
            String lid = GisUtils.getMapLayerID(layer);
            list.add(lid);
            list.add(layer.getTitle());
            list.add(GisUtils.getMapLayerType(layer));
            list.add(md.getMapLayerLegend(lid));
        }
        return list;
    }

    private void rebuild() {
        // Listeners of the discarded panels are removed before the panels are dropped.
        for (LegendPanel lp : panels) {
            lp.removeListeners();
        }
        panels.clear();
        selectedPanel = null;
        stack.removeAll();
        // The snapshot is taken the same way stateChanged takes its list, so the next comparison
        // starts from what is shown now.
        shownLayers = layerList();
        if (mapController != null) {
            MapData md = mapController.getMapData();
            for (int i = 0; i < md.getMapLayerCount(); i++) {
                MapLayer layer = md.getMapLayerByIndex(i);
                String lid = GisUtils.getMapLayerID(layer);
                // A layer without a title is labelled with its id.
                String title = layer.getTitle() != null ? layer.getTitle() : lid;
                LegendPanel lp = new LegendPanel(this, mapController, title, lid,
                        GisUtils.getMapLayerType(layer), i, md.isVisible(lid));
                Boolean expanded = expandedStates.get(lid);
                // Only ids seen before have a stored state; new layers keep the panel's default.
                if (expanded != null) {lp.setExpanded(expanded);}
                new DropTarget(lp, DnDConstants.ACTION_COPY_OR_MOVE, dropHandler);
                panels.add(lp);
                stack.add(lp);
            }
        }
        // The glue keeps the panels packed at the top of the scroll area.
        stack.add(Box.createVerticalGlue());
        // selectedPanel was cleared above, so here old is null and the active panel's highlight is
        // always applied again.
        showActiveLayer();
        stack.revalidate();
        stack.repaint();
    }

    /** Highlights the panel of the controller's active layer only. */
    private void showActiveLayer() {
        String lid = mapController == null ? null : mapController.getActiveLayerName();
        LegendPanel active = null;
        // Every panel except the active one is unhighlighted.
        for (LegendPanel lp : panels) {
            if (lp.equalLayerId(lid)) {
                active = lp;
            } else {
                lp.setSelected(false);
            }
        }
        LegendPanel old = selectedPanel;
        selectedPanel = active;
        if (active != null && active != old) {active.setSelected(true);}
    }

    /** Drop side of the layer re-ordering: the dragged panel's layer moves to the target's index. */
    private class DropHandler extends DropTargetAdapter {

        public void drop(DropTargetDropEvent dtde) {
            try {
                // Drops with no bound controller or with another flavor are rejected.
                if (mapController == null || !dtde.isDataFlavorSupported(getSupportedDataFlavor())) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                Object src = dtde.getTransferable().getTransferData(getSupportedDataFlavor());
                Object target = dtde.getDropTargetContext().getComponent();
                MapData md = mapController.getMapData();
                // A panel that is not among the current panels gives -1, so nothing moves.
                int from = panels.contains(src) ? md.getMapLayerIndex(((LegendPanel) src).getLayerId()) : -1;
                int to = target instanceof LegendPanel
                        ? md.getMapLayerIndex(((LegendPanel) target).getLayerId()) : md.getMapLayerCount() - 1;
                // When the index is unchanged or unknown, no move happens, but the drop is still
                // reported as complete.
                if (from >= 0 && to >= 0 && from != to) {md.moveMapLayer(from, to);}
                dtde.dropComplete(true);
            } catch (Exception ex) {
                System.err.println("LayerMngPane.drop - " + ex.toString());
                // Any failure is logged and the drop is reported as failed.
                dtde.dropComplete(false);
            }
        }
    }
}
