/*
 * A value object that Swing lists and combo boxes display through toString. Name "Road" with descr
 * "main" shows as "Road (main)". It shows as just "Road" when descr is null or needDescr is false.
 */
package org.altevex.gis.ui.utils;

/**
 * Generic list/combo item: an id, a type code, a display name and an optional description.
 */
public class ListElem {
    public int id;
    public int type;
    public String name;
    public String descr;
    /** When false, toString shows the name only. */
    public boolean needDescr = true;

    public ListElem(int id, int type, String name, String descr) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.descr = descr;
    }

    /**
     * "name (descr)", or just the name when there is no description to show.
     */
    public String toString() {
        if (needDescr && descr != null) return name + " (" + descr + ")";
        return name;
    }
}
