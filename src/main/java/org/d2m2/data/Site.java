/*
 * Abstract base of dredge and transfer sites: a name, an optional description, and a position as
 * longitude and latitude. Simple XML writes every field. Name and description may be missing or
 * null in the file, while the coordinates are primitives, always written, and default to 0.0.
 */
package org.d2m2.data;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;

/**
 * A site of the network diagram. equals and hashCode stay those of Object: sites are map keys
 * and are compared with ==, and links refer to them by identity.
 */
@Default(value = DefaultType.FIELD)
public abstract class Site {

    // Not required: Simple XML refuses to read back an empty required element, and the no-arg
    // constructors of the subclasses give an empty name.
    @Element(required = false)
    protected String name;
    // Sites made in the GIS have no description; a null required element could not be written.
    @Element(required = false)
    protected String description;
    /**
     * These are primitive doubles, so an unset position reads as 0.0, 0.0 rather than as missing.
     */
    protected double longitude;
    protected double latitude;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Null is accepted; because the element is optional, a null name is left out when the
        // model is written.
        this.name = name;
    }

    /**
     * @return the description, may be null
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
