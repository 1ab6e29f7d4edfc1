/*
 * A link whose public constructor requires a dredge site as the source and a transfer site as the
 * target.
 */
package org.d2m2.data;

/**
 * A link from a dredge site to a transfer (or disposal) site.
 */
public class TransportationLink extends Link {

    TransportationLink() {

        // For the XML deserializer.
    }

    public TransportationLink(DredgeSite source, TransferSite target) {

        super(source, target);
    }
}
