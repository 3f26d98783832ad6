/*
 * Reads the news feed from DatabaseReader and turns it into the Home view's list entries, category
 * filter and slider. run needs NewsPanel.instance and VoidLauncher.instance to exist, and it
 * replaces NewsPanel.newsMap with the feed it read.
 */
package com.solreno.voidlauncher;

import java.awt.BorderLayout;
import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public class NewsLoader implements Runnable {

    StringBuilder sb = new StringBuilder();

    /**
     * Builds the Home view from the News feed: one NewsItemPanel per item in NewsPanel's list, the
     * categories in its combo box, a NewsSlider of the first four items that have a picture above
     * it, and the first item's article shown. Pictures are downloaded here, off the event queue;
     * the view is changed on it.
     */
    @Override
    public void run() {
        try {
            List<Map> news = DatabaseReader.getNews();
            // A null feed leaves both the view and newsMap unchanged.
            if (news == null) {
                return;
            }
            NewsPanel.newsMap = news;
            final List<NewsItemPanel> items = new ArrayList<NewsItemPanel>();
            final Set<String> categories = new LinkedHashSet<String>();
            // Holds at most four slider entries; unfilled slots stay null and are passed to
            // NewsSlider as null.
            final NewsElement[] elements = new NewsElement[4];
            int count = 0;
            for (Map item : news) {
                // Each item needs modpack, category, title, link, article and timestamp, and its
                // category needs an image and a title; only image may be absent.
                Map modpack = (Map) item.get("modpack");
                Map<String, Object> category = (Map<String, Object>) item.get("category");
                String title = item.get("title").toString();
                String link = item.get("link").toString();
                String article = item.get("article").toString();
                String image = (String) item.get("image");
                String catImage = category.get("image").toString();
                // A timestamp that is not a whole number after trimming throws, which ends the
                // whole load in the catch below.
                long timestamp = Long.parseLong(item.get("timestamp").toString().trim());

                items.add(new NewsItemPanel(modpack, category, title, DatabaseReader.getImage(catImage), catImage,
                        new URL(link), article, image, timestamp));
                categories.add(category.get("title").toString());
                // A slot is taken only when the picture loads, so count counts items with
                // pictures. With six items where the second has none, the slider gets items 1, 3,
                // 4 and 5.
                if (count < elements.length && image != null) {
                    Image picture = DatabaseReader.getImage(image);
                    if (picture != null) {
                        elements[count++] = new NewsElement(title, picture, modpack, category, timestamp, link, article);
                    }
                }
            }
            final boolean slider = count > 0;
            JavaSwingRunLaterQueue.runLaterSync(new RunnableWrap() {
                public void run() {
                    for (NewsItemPanel item : items) {
                        NewsPanel.instance.jPanel4.add(item);
                    }
                    DefaultComboBoxModel model = new DefaultComboBoxModel();
                    // The filter starts with All, followed by each category title once, in
                    // first-seen order thanks to the LinkedHashSet.
                    model.addElement("All");
                    for (String category : categories) {
                        model.addElement(category);
                    }
                    NewsPanel.instance.jComboBox1.setModel(model);
                    // ImageShow needs at least one picture.
                    if (slider) {
                        VoidLauncher.instance.homePane.add(new NewsSlider(elements[0], elements[1], elements[2], elements[3]), BorderLayout.NORTH);
                    }
                    VoidLauncher.instance.homePane.revalidate();
                    VoidLauncher.instance.homePane.repaint();
                    // Selecting the first entry fills the article panel, so the view does not open
                    // empty.
                    if (!items.isEmpty()) {
                        items.get(0).actionClick();
                    }
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
