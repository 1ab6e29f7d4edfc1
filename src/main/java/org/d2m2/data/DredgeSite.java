/*
 * A dredge site whose no-argument constructor gives it an empty name instead of null.
 */
package org.d2m2.data;

/**
 * A site where material is dredged; the start of every route.
 */
public class DredgeSite extends Site {

    public DredgeSite() {

        this.name = "";
    }
}
