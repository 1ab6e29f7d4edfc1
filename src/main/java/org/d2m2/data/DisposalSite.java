package org.d2m2.data;

/**
 * A transfer site where material ends its route.
 */
public class DisposalSite extends TransferSite {
}
