/*
 * Base for named categories. Simple XML writes the name as a required element, so a null name
 * cannot be written.
 */
package org.d2m2.data;

import org.simpleframework.xml.Element;

/**
 * A named category. Subclasses without @Default rely on the name being annotated here.
 */
public abstract class Category {

    @Element
    protected String name;

    public Category(String name) {

        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
}
