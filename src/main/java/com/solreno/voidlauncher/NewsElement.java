/*
 * Holds one news item (title, image, modpack and category maps, timestamp, link and article), with
 * equality and hashing based on the link.
 */
package com.solreno.voidlauncher;

public class NewsElement {

    public String title;
    public java.awt.Image image;
    public java.util.Map modpack, category;
    public String link;

    public long timestamp;
    public String article;

    public NewsElement(String title, java.awt.Image image, java.util.Map modpack, java.util.Map category,
        long timestamp, String link, String article) {
        this.title = title;
        this.image = image;
        this.modpack = modpack;
        this.category = category;
        this.timestamp = timestamp;
        this.link = link;
        this.article = article;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        // Also equal to another NewsElement whose link equals this one's. If that other element's
        // link is null, a NullPointerException is thrown, unless obj is this same object.
        return super.equals(obj) ? true : obj instanceof NewsElement ? ((NewsElement) obj).link.equals(link) : false;
    }

    @Override
    public int hashCode() {
        // Matches equals, since equal links give equal hashes; a null link throws
        // NullPointerException.
        return link.hashCode();
    }
}
