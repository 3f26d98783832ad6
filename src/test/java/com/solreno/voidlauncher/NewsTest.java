/*
 * Checks the home view's news list, the picture slider above it, and the image cache and post-time
 * labels they use. home starts the launcher at most once per JVM in a temporary home folder, then
 * polls until the article panel holds two components, which the tests take as an article being
 * shown. The four ordered tests share that launcher and change its state in turn (category,
 * selected entry, slider pictures), so their order matters. The other tests build their own panels
 * or use DatabaseReader's static cache.
 */
package com.solreno.voidlauncher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewsTest {

    /**
     * Base of the download addresses that the image-cache tests build their keys from.
     */
    static final String DL = "https://downloads.example/";

    /** Starts the launcher as Start does, once, and waits until the first article is shown. */
    static synchronized NewsPanel home() throws Exception {
        // The static instance check, inside a synchronized method, starts the launcher only once;
        // user.home is first set to a new temporary folder.
        if (VoidLauncher.instance == null) {
            System.setProperty("user.home", Files.createTempDirectory("news").toString());
            Start.args = new String[0];
            VoidLauncher.main(null);
        }
        // Up to 600 tries of 100 ms, about one minute; the loop never fails on its own, so a slow
        // feed shows up later as a failed assertion.
        for (int i = 0; i < 600 && !onEdt(() -> NewsPanel.instance.articlePanel.getComponentCount() == 2); i++) {
            Thread.sleep(100);
        }
        return NewsPanel.instance;
    }

    /**
     * Runs the task on the event dispatch thread and blocks in get until it ends, wrapping any
     * exception in ExecutionException; called from the dispatch thread itself, it would wait
     * forever.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        EventQueue.invokeLater(f);
        return f.get();
    }

    /** The text of every label and editor below c. */
    static String text(Container c) throws Exception {
        // Walks the tree recursively and adds '|' after each label and editor, so a test can match
        // a title exactly. Editor text comes from the Document, which gives the displayed text
        // without the HTML tags.
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) sb.append(((JLabel) child).getText()).append('|');
            if (child instanceof JEditorPane) {
                javax.swing.text.Document d = ((JEditorPane) child).getDocument();
                sb.append(d.getText(0, d.getLength())).append('|');
            }
            if (child instanceof Container) sb.append(text((Container) child));
        }
        return sb.toString();
    }

    @Test
    @Order(1)
    void homeViewFillsFromFeed() throws Exception {
        NewsPanel news = home();
        List<String> titles = onEdt(() -> {
            List<String> l = new ArrayList<>();
            // The cast fails if jPanel4 holds anything other than NewsItemPanel.
            for (Component c : news.jPanel4.getComponents()) l.add(((NewsItemPanel) c).articleTitle);
            return l;
        });
        // The feed gives three entries in all, and its first two titles are fixed.
        assertEquals(Arrays.asList("Void Craft 1.0 released", "Sky Void enters beta"), titles.subList(0, 2));
        assertEquals(3, titles.size());
        assertEquals(Arrays.asList("All", "Modpack", "Launcher"), onEdt(() -> {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < news.jComboBox1.getItemCount(); i++) l.add(news.jComboBox1.getItemAt(i));
            return l;
        }));
        // The slider is the component in the NORTH slot of the home pane's BorderLayout.
        Component north = ((BorderLayout) VoidLauncher.instance.homePane.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        assertTrue(north instanceof NewsSlider);
        assertEquals(3, ((ImageShow) ((Container) north).getComponent(0)).imgElements.size());
        // On load, the first entry is selected and its article is shown.
        assertSame(news.jPanel4.getComponent(0), news.selected);
        String article = onEdt(() -> text(news.articlePanel));
        assertTrue(article.contains("Void Craft 1.0 released|"), article);
        assertTrue(article.contains("Void Craft 1.0 is out, with CoolMod and LibMod."), article);
    }

    @Test
    @Order(2)
    void categoryFilterAndClickShowAnotherArticle() throws Exception {
        NewsPanel news = home();
        NewsItemPanel shown = onEdt(() -> {
            news.jComboBox1.setSelectedItem("Launcher");
            NewsItemPanel only = null;
            for (Component c : news.jPanel4.getComponents()) {
                if (c.isVisible()) {
                    // Choosing Launcher must leave exactly one entry visible; this assertion fails
                    // as soon as a second one is found.
                    assertNull(only);
                    only = (NewsItemPanel) c;
                }
            }
            return only;
        });
        assertEquals("Launcher", shown.category);
        onEdt(() -> {
            // A left press on the entry, where a user clicks it.
            Component label = shown.getComponent(1);
            // A button-1 press with one click at (20,20) on the entry's second child;
            // dispatchEvent hands it straight to that component's listeners.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 20, 20, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // The article changes in the background; polls for up to 5 seconds until the pressed entry
        // is selected.
        for (int i = 0; i < 100 && onEdt(() -> news.selected != shown); i++) Thread.sleep(50);
        String article = onEdt(() -> text(news.articlePanel));
        assertTrue(article.contains("installs packs faster."), article);
        assertFalse(article.contains("Void Craft"), article);
    }

    @Test
    @Order(3)
    void sliderButtonsShowTheirPictureAfterAReload() throws Exception {
        home();
        NewsSlider slider = (NewsSlider) ((BorderLayout) VoidLauncher.instance.homePane.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        ImageShow show = (ImageShow) slider.getComponent(0);
        // The card selector below the pictures has a button for each picture.
        List<JRadioButton> cards = onEdt(() -> {
            List<JRadioButton> l = new ArrayList<>();
            // Child 1 of the slider holds a panel whose radio buttons each select one picture.
            for (Component c : ((Container) ((Container) slider.getComponent(1)).getComponent(0)).getComponents()) {
                if (c instanceof JRadioButton) l.add((JRadioButton) c);
            }
            return l;
        });
        assertEquals(3, cards.size());
        assertEquals(1, (int) onEdt(() -> { cards.get(1).doClick(); return show.curImgIndex; }));
        // The pictures set again, one of them missing: the dots on the picture still match it.
        List<Image> images = show.imgFiles;
        List<NewsElement> elements = show.imgElements;
        List<Image> missing = new ArrayList<>(images);
        // A null at index 1 makes that picture one that did not load; setImgFiles must still make
        // one dot per element, three in all.
        missing.set(1, null);
        onEdt(() -> { show.setImgFiles(missing, elements); return null; });
        assertEquals(3, show.cbElements.size());
        assertEquals(2, (int) onEdt(() -> {
            JRadioButton dot = show.cbElements.get(2);
            // A click on the third dot must move to index 2, past the null picture.
            dot.dispatchEvent(new MouseEvent(dot, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return show.curImgIndex;
        }));
        // Puts the loaded pictures back so the slider is left as it was.
        onEdt(() -> { show.setImgFiles(images, elements); return null; });
        assertEquals(3, show.cbElements.size());
    }

    @Test
    @Order(4)
    void articleWhosePictureDidNotLoadStillShows() throws Exception {
        NewsPanel news = home();
        Map<String, Object> map = new HashMap<>();
        map.put("title", "Launcher");
        map.put("imageurl", "none");
        NewsItemPanel item = onEdt(() -> new NewsItemPanel(map, map, "Lost picture", null, "none",
                new URL(DL + "News/lost.html"), "<p>The text stays.</p>", DL + "News/missing.png", 0));
        item.actionClick();
        // Polls for up to 5 seconds; the text must appear even though the picture failed.
        for (int i = 0; i < 100 && !onEdt(() -> text(news.articlePanel)).contains("The text stays."); i++) Thread.sleep(50);
        String article = onEdt(() -> text(news.articlePanel));
        assertTrue(article.contains("Lost picture|") && article.contains("The text stays."), article);
    }

    @Test
    void imageKeysJoinPrefixAndKeyAndOnlyAddressesAreFetched() {
        Image img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // setImage stores the image under prefix + key, so both the joined key and the
        // two-argument lookup find it.
        DatabaseReader.setImage("selected", DL + "x.png", img);
        assertSame(img, DatabaseReader.getImage("selected" + DL + "x.png"));
        assertSame(img, DatabaseReader.getImage("selected", DL + "x.png"));
        // A key that is not an address is never fetched.
        assertNull(DatabaseReader.getImage("list", DL + "News/1.png"));
    }

    @Test
    void addressKeyIsFetchedOnceAndScaled() {
        // The first lookup downloads the picture (720 wide); the second returns the same cached
        // object.
        Image picture = DatabaseReader.getImage(DL + "News/1.png");
        assertEquals(720, picture.getWidth(null));
        assertSame(picture, DatabaseReader.getImage(DL + "News/1.png"));
        assertNull(DatabaseReader.getImage(DL + "News/missing.png"));
        // The five-argument form returns a copy at exactly 50 by 40.
        Image scaled = DatabaseReader.getImage(DL + "News/1.png", 50, 40, false, null);
        assertEquals(new Dimension(50, 40), new Dimension(scaled.getWidth(null), scaled.getHeight(null)));
    }

    @Test
    void postTimeBounds() {
        Map<String, Object> map = new HashMap<>();
        map.put("title", "t");
        map.put("imageurl", "none");
        NewsItemPanel item = new NewsItemPanel(map, map, "t", null, "none", null, "", null, 0);
        long now = System.currentTimeMillis() / 1000;
        // Ages in seconds, each paired with its label: anything under 3600, even negative, shows
        // "Now"; 3600 gives 1H; 86390 gives 23H; 86400 gives 1D; 7 days gives 1W; 21 days gives
        // 3W. Every label ends with two spaces.
        long[] ages = {-1000, 3590, 3600, 24 * 3600 - 10, 24 * 3600, 7 * 86400 - 10, 7 * 86400, 21 * 86400};
        String[] shown = {"Now  ", "Now  ", "1H  ", "23H  ", "1D  ", "6D  ", "1W  ", "3W  "};
        for (int i = 0; i < ages.length; i++) {
            item.timeStamp = now - ages[i];
            assertEquals(shown[i], item.getFormatedPostTime(), "age " + ages[i]);
        }
    }

    @Test
    void moveToClampsToTheList() {
        ImageShow show = new ImageShow(null);
        Image a = new BufferedImage(1, 1, 1), b = new BufferedImage(1, 1, 1), c = new BufferedImage(1, 1, 1);
        show.imgFiles = Arrays.asList(a, b, c);
        // Pairs of argument and resulting index, with three pictures: 2 gives index 1 and 3 gives
        // index 2, 0 and below give 0, and 9 is capped at the last index, 2.
        int[][] moves = {{0, 0}, {-3, 0}, {2, 1}, {3, 2}, {9, 2}};
        for (int[] m : moves) {
            show.moveTo(m[0]);
            assertEquals(m[1], show.curImgIndex, "moveTo(" + m[0] + ")");
            assertSame(show.imgFiles.get(m[1]), show.file);
        }
        // The last picture is followed by the first.
        assertSame(a, show.next);
    }
}
