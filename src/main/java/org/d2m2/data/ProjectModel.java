/*
 * The top-level object of the model file: one network diagram, the map unit and the system of
 * units, all written by Simple XML from the fields.
 */
package org.d2m2.data;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * Root of the network model file (.d2l): the network diagram with its map unit and system of
 * units.
 */
@Default(value = DefaultType.FIELD)
public class ProjectModel {

    /**
     * SI is the only system offered.
     */
    public enum SystemOfUnits {
        SI
    }

    private NetworkDiagram networkDiagram;
    private MapUnit mapUnit;
    /**
     * There is no getter; the value can only be set, and it is serialized with the other fields.
     */
    private SystemOfUnits systemOfUnits;

    /**
     * A model built in code starts with an empty diagram, kilometres and SI.
     */
    public ProjectModel() {

        networkDiagram = new NetworkDiagram();
        mapUnit = MapUnit.KILOMETER;
        systemOfUnits = SystemOfUnits.SI;
    }

    /**
     * @return the networkDiagram
     */
    public NetworkDiagram getNetworkDiagram() {
        return networkDiagram;
    }

    /**
     * @param networkDiagram the networkDiagram to set
     */
    public void setNetworkDiagram(NetworkDiagram networkDiagram) {
        this.networkDiagram = networkDiagram;
    }

    /**
     * @return the mapUnit
     */
    public MapUnit getMapUnit() {
        return mapUnit;
    }

    /**
     * @param mapUnit the mapUnit to set
     */
    public void setMapUnit(MapUnit mapUnit) {
        this.mapUnit = mapUnit;
    }

    /**
     * @param systemOfUnits the systemOfUnits to set
     */
    public void setSystemOfUnits(SystemOfUnits systemOfUnits) {
        this.systemOfUnits = systemOfUnits;
    }
}
