/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature.type;

import org.geotools.feature.NameImpl;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;

/** An attribute with its binding class and (for strings) field length. */
public class AttributeDescriptorImpl implements AttributeDescriptor, AttributeType {

    private final Name name;
    private final Class<?> binding;
    private final int length;

    public AttributeDescriptorImpl(String name, Class<?> binding, int length) {
        this.name = new NameImpl(name);
        this.binding = binding;
        this.length = length;
    }

    public Name getName() {
        return name;
    }

    public String getLocalName() {
        return name.getLocalPart();
    }

    public AttributeType getType() {
        // Returns the descriptor itself, while in GeoTools a descriptor and its AttributeType are
        // separate objects.
        return this;
    }

    public Class<?> getBinding() {
        return binding;
    }

    public int getLength() {
        return length;
    }

    @Override public String toString() {
        return getLocalName() + ":" + binding.getSimpleName();
    }
}
