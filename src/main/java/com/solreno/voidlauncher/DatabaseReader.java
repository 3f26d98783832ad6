package com.solreno.voidlauncher;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The News feed, read once, and the pictures of the Home view. Pictures are kept in memory under a
 * key: an http(s) address for a downloaded picture, or a prefix such as "list" or "selected"
 * followed by the address for the variants the news entries derive from it.
 */
public class DatabaseReader {

    private static List<Map> news;
    private static final Map<String, Image> images = Collections.synchronizedMap(new HashMap<String, Image>());

    /**
     * The News feed's items (title, link, article, image, timestamp, modpack, category). A failed
     * read gives null and is tried again on the next call.
     */
    public static synchronized List<Map> getNews() {
        if (news == null) {
            try {
                news = (List<Map>) VoidLauncher.readFeed("https://downloads.example/News/voidlauncher.xml.lzma");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return news;
    }

    /**
     * The cached picture. An http(s) key that is not cached yet is downloaded and kept; a missing
     * or unreadable picture gives null.
     */
    public static Image getImage(String key) {
        Image img = images.get(key);
        if (img == null && (key.startsWith("http://") || key.startsWith("https://"))) {
            try {
                img = ImageIO.read(new URL(key));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (img != null) {
                images.put(key, img);
            }
        }
        return img;
    }

    public static Image getImage(String prefix, String key) {
        return getImage(prefix + key);
    }

    /**
     * The picture padded and scaled to w x h by NewsItemPanel.rescaleImage; null when there is no
     * picture.
     */
    public static Image getImage(String url, int w, int h, boolean unused, ImageObserver obs) {
        return NewsItemPanel.rescaleImage(getImage(url), w, h, obs);
    }

    public static void setImage(String key, Image img) {
        images.put(key, img);
    }

    public static void setImage(String prefix, String key, Image img) {
        setImage(prefix + key, img);
    }
}
