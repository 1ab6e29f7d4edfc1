/*
 * An abstract directed edge from one Site to another; the subclasses' public constructors decide
 * which kinds of site may be joined. With field access by default, Simple XML writes source,
 * target and distance. The protected no-argument constructor lets it create an instance before
 * filling the fields.
 */
package org.d2m2.data;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * A directed link between two sites of the network diagram, with its length in kilometres.
 */
@Default(value = DefaultType.FIELD)
public abstract class Link {

    protected Site source;
    protected Site target;
    /**
     * Stays 0.0 until setDistance is called; there is no getter.
     */
    protected double distance;

    /**
     * For the XML deserializer.
     */
    protected Link() {
    }

    protected Link(Site source, Site target) {

        this.source = source;
        this.target = target;
    }

    /**
     * @return the source site
     */
    public Site getSource() {
        return source;
    }

    /**
     * @return the target site
     */
    public Site getTarget() {
        return target;
    }

    /**
     * @param distance the distance in kilometres
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }
}
