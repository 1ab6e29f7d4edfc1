/*
 * A link whose public constructor takes transfer sites only; the package-private one serves the
 * XML reader.
 */
package org.d2m2.data;

/**
 * A link between two transfer (or disposal) sites.
 */
public class TransferLink extends Link {

    TransferLink() {

        // For the XML deserializer.
    }

    public TransferLink(TransferSite source, TransferSite target) {

        super(source, target);
    }
}
