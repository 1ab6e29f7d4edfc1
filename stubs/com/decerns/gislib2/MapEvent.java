/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2;

import java.util.HashMap;

/** A MapController notification: an event id, a free description and optional named parameters. */
public class MapEvent {

    private final int type;
    private final String descr;
    private final HashMap<String, String> params;

    public MapEvent(int type, String descr, HashMap<String, String> params) {
        this.type = type;
        this.descr = descr;
        this.params = params;
    }

    public int getEventType() {
        return type;
    }

    public String getEventDescr() {
        return descr;
    }

    /** The parameters (e.g. "lid", "fids"), or null when the event has none. */
    public HashMap<String, String> getEventParamsAsMap() {
        return params;
    }
}
