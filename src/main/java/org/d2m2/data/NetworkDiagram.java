/*
 * Holds the diagram's sites and links in two lists that the getters hand out directly, so callers
 * edit them in place. Nothing ties a link to the site list: addLink does not check that the link's
 * ends were added with addSite.
 */
package org.d2m2.data;

import java.util.ArrayList;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * The sites and the links between them.
 */
@Default(value = DefaultType.FIELD)
public class NetworkDiagram {

    private ArrayList<Site> sites;
    private ArrayList<Link> links;

    public NetworkDiagram() {

        sites = new ArrayList<Site>();
        links = new ArrayList<Link>();
    }

    /**
     * @return the live list of sites
     */
    public ArrayList<Site> getSites() {
        return sites;
    }

    /**
     * @return the live list of links
     */
    public ArrayList<Link> getLinks() {
        return links;
    }

    /**
     * Returns the links that start or end at the given site (compared by identity), in list order.
     */
    public ArrayList<Link> getRelatedLinks(Site site) {

        ArrayList<Link> related = new ArrayList<Link>();
        for (Link link : links) {
            // A link from a site to itself is listed once, because one test covers both ends.
            if (link.getSource() == site || link.getTarget() == site) {
                related.add(link);
            }
        }
        return related;
    }

    public void addSite(Site site) {

        sites.add(site);
    }

    public void addLink(Link link) {

        links.add(link);
    }
}
