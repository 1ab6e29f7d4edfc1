/*
 * An empty placeholder whose instances carry no data; only a public no-argument constructor for
 * the XML reader is defined.
 */
package org.d2m2.data;

import org.simpleframework.xml.Root;

/**
 * Entry of a transfer site's topography relations. The GIS keeps the list but reads no field of
 * it. @Root keeps Simple XML from taking this field-less class for a text value.
 */
@Root
public class TopographyRelation {

    public TopographyRelation() {
    }
}
