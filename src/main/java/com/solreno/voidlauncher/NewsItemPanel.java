/*
 * Renders one 252x60 news entry in the launcher's list and, when clicked, fills the shared article
 * view with its story. The constructor reads title and image keys from the modpack and category
 * maps, puts darkened and resized image variants into DatabaseReader's cache, and wires up mouse
 * handling; setSelected later swaps those cached variants in. Painting entry points are routed
 * onto the thread held in VoidLauncher.renderThread, and _paint applies the hover border before
 * normal painting. actionClick rebuilds NewsPanel's article panel, marks this entry selected among
 * the siblings in jPanel4, and scrolls the article view back to the top.
 */
package com.solreno.voidlauncher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class NewsItemPanel extends JPanel implements ImageObserver {

    public String modpack;
    public URL articleLink;
    public String category;
    public String articleTitle;
    public String catImage;
    public String prevImage;
    public Image bg;
    /**
     * Shared by all instances: the first non-null background passed to any constructor, used when
     * a later entry has none.
     */
    public static Image defaultbg;
    public static Image defaultprev;
    public String article;
    public String imageURL;
    /**
     * Post time in seconds since the epoch; getFormatedPostTime multiplies it by 1000.
     */
    public long timeStamp;
    /**
     * Set by the mouse listener on enter and exit, and read by _paint to pick the border.
     */
    public boolean mouseover;

    @Override
    public void repaint(final long time, final int x, final int y, final int width, final int height) {
        // From any thread other than the render thread, the call is handed to
        // JavaSwingRunLaterQueue.runLaterSync. The runnable records its own thread as the render
        // thread, so the re-entered call takes the else branch.
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            final long originalTime = System.currentTimeMillis();
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                @Override
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    // Subtracts the time already spent waiting from the requested delay, floored
                    // at zero: a 10 ms request run 4 ms later gives 6 ms, and run 15 ms later
                    // gives 0.
                    NewsItemPanel.this.repaint(Math.max(0L, time - (System.currentTimeMillis() - originalTime)), x, y, width, height);
                }
            });
        } else {
            super.repaint(time, x, y, width, height);
        }
    }
    
    @Override
    public void paint(final java.awt.Graphics g){
        // Same thread routing as repaint, but the drawing goes through _paint so the hover border
        // is set first.
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                @Override
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    NewsItemPanel.this._paint(g);
                }
            });
        }else{
            _paint(g);
        }
    }
    
    @Override
    public void paintImmediately(final int x, final int y, final int w, final int h) {
        // Same routing again, re-entering paintImmediately once on the render thread.
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                @Override
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    NewsItemPanel.this.paintImmediately(x, y, w, h);
                }
            });
        } else {
            super.paintImmediately(x, y, w, h);
        }
    }

    /**
     * When selected, the plain cached category image is used and the frame border is dropped;
     * otherwise the darkened "selected" variant and the faint rounded border are shown. Each swap
     * happens only if DatabaseReader returns an image, so a missing cache entry leaves the label
     * as it was.
     */
    public void setSelected(boolean selected) {
        Image img = DatabaseReader.getImage((selected ? "" : "selected"), catImage);
        if (img != null) {
            articleTitleIcon.setIcon(new ImageIcon(img));
            articleTitleFrame.setBorder(selected ? null : border);
        }
        // The small modpack icon follows the same pattern with the list-prefixed variants.
        img = DatabaseReader.getImage("list" + (selected ? "" : "selected"), prevImage);
        if (img != null) {
            categoryLabel.setIcon(new ImageIcon(img));
        }
    }
    public void _paint(Graphics g){
        // Turns hover state into a border just before painting: a translucent white line while the
        // pointer is over the label, otherwise the left padding.
        if(mouseover)
            categoryLabel.setBorder(new LineBorder(new Color(255, 255, 255, 100)));
        else
            categoryLabel.setBorder(padding);
        super.paint(g);
    }

    /**
     * Pads the image with transparent pixels to the target aspect ratio, centred, then scales it
     * to exactly targetW x targetH, so nothing is cropped or stretched. Expects a loaded image,
     * since Image.getWidth and getHeight return -1 while the size is unknown; null input returns
     * null.
     */
    public static Image rescaleImage(Image image, double targetW, double targetH, ImageObserver obs) {
        if (image == null) {
            return null;
        }
        double ratio = targetW / targetH;
        double w = image.getWidth(obs);
        double h = image.getHeight(obs);
        double thisratio = w / h;
        int newW = (int) w;
        int newH = (int) h;
        // Example: a 100x50 image for a 50x40 target has ratio 1.25 against 2.0, so the canvas
        // becomes 100x80. The translate of -15 plus the draw offset of 30 puts the image at y=15,
        // leaving 15 empty rows above and below it.
        if (ratio < thisratio) {
            newH = (int) (w / ratio);
        } else {
            newW = (int) (h * ratio);
        }

        BufferedImage ret = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = ret.createGraphics();
        g2d.translate(-(newW - w) * .5, -(newH - h) * .5);
        g2d.drawImage(image, (int) (newW - w), (int) (newH - h), obs);
        g2d.dispose();
        return ret.getScaledInstance((int) targetW, (int) targetH, Image.SCALE_AREA_AVERAGING);
    }

    public NewsItemPanel(Map modpack, Map<String, Object> category, String articleTitle, Image bg, String catimage, URL articleLink, String article, String imageURL, long timeStamp) {
        // Set before initComponents because that method reads it through getFormatedPostTime for
        // the time label.
        this.timeStamp = timeStamp;
        initComponents();

        this.article = article;
        this.imageURL = imageURL;
        // The modpack map must contain title and imageurl, and the category map must contain
        // title; a missing key fails with a NullPointerException on toString.
        this.modpack = modpack.get("title").toString();
        this.category = category.get("title").toString();
        this.articleTitle = articleTitle;

        categoryLabel.setVerticalTextPosition(SwingConstants.TOP);
        String art = articleTitle;
        // Titles longer than 30 characters are cut to their first 30; for example, a 45-character
        // title keeps characters 0 to 29.
        if(articleTitle.length() > 30){
            art = art.substring(0, 30);
        }
        categoryLabel.setText("<html><body><right><font color=\"#CCCCCC\" size=3><p>" + modpack.get("title").toString() + "  :  "
                    + category.get("title").toString()
                    + "<br><br></p></font><p><font size=4><p>" + art + "</p></font></body></html>");

        articleTitleIcon.setBackground(new Color(49, 63, 75));
        articleTitleIcon.setOpaque(false);
        this.catImage = catimage;
        this.prevImage = modpack.get("imageurl").toString();

        this.articleLink = articleLink;
        this.bg = bg;
        // The first non-null background seen by any instance becomes the shared default, and a
        // later null background falls back to it. Only the parameter is replaced, so the bg field
        // keeps the value passed in.
        if (bg != null && defaultbg == null) {
            defaultbg = bg;
        }
        if (bg == null && defaultbg != null) {
            bg = defaultbg;
        }

        // Only BufferedImage backgrounds get cached variants, since their pixels are read with
        // getRGB.
        if (bg != null && bg instanceof BufferedImage) {
            int w = ((BufferedImage) bg).getWidth();
            int h = ((BufferedImage) bg).getHeight();
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // darkened copy used for the "selected" variant
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // new Color(int) ignores the alpha byte, so every darkened pixel is opaque;
                    // each channel is divided by 1.5, so 210 becomes 140.
                    Color color = new Color(((BufferedImage) bg).getRGB(x, y));
                    color = new Color((int) (color.getRed() / 1.5f), (int) (color.getGreen() / 1.5f), (int) (color.getBlue() / 1.5f), color.getAlpha());
                    bi.setRGB(x, y, color.getRGB());
                }
            }
            // Both variants are scaled to the panel size, 252x60, and stored under the category
            // image key, the darkened one with the "selected" prefix.
            DatabaseReader.setImage(catimage, bg.getScaledInstance(252, 60, java.awt.Image.SCALE_AREA_AVERAGING));
            DatabaseReader.setImage("selected", catimage, bi.getScaledInstance(252, 60, java.awt.Image.SCALE_AREA_AVERAGING));

        }
        // Reuses bg for the modpack's image. The list-sized variants are computed only when none
        // is cached yet, so later entries of the same modpack skip the pixel loop.
        bg = DatabaseReader.getImage(modpack.get("imageurl").toString());
        if (bg != null && bg instanceof BufferedImage) {
            if (DatabaseReader.getImage("list", modpack.get("imageurl").toString()) == null) {
                int w = ((BufferedImage) bg).getWidth();
                int h = ((BufferedImage) bg).getHeight();
                BufferedImage bi = new BufferedImage(w, h, ((BufferedImage) bg).getType());
                Graphics2D g2d = bi.createGraphics();
                // clearRect fills the new image with dark blue before the darkened pixels are
                // drawn over it.
                g2d.setBackground(new Color(0, 51, 102));
                g2d.clearRect(0, 0, w, h);
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        Color color = new Color(((BufferedImage) bg).getRGB(x, y));
                        color = new Color((int) (color.getRed() / 1.5f), (int) (color.getGreen() / 1.5), (int) (color.getBlue() / 1.5f), color.getAlpha());
                        g2d.setColor(color);
                        g2d.drawRect(x, y, 1, 1);
                    }
                }
                g2d.dispose();
                // rescaleImage pads and scales both icons to 50x40, with this panel as the image
                // observer.
                DatabaseReader.setImage("list" + modpack.get("imageurl"), rescaleImage(bg, 50, 40, this));
                DatabaseReader.setImage("listselected" + modpack.get("imageurl"), rescaleImage(bi, 50, 40, this));
            }
        }
        if (DatabaseReader.getImage("list", modpack.get("imageurl").toString()) != null) {
            categoryLabel.setIcon(new ImageIcon(DatabaseReader.getImage("list", modpack.get("imageurl").toString())));
        }
        // A single left-button press selects the entry. Entering or leaving the label toggles
        // mouseover and repaints, so _paint can switch the border.
        categoryLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                switch (e.getButton()) {
                    case MouseEvent.BUTTON1:
                        if (e.getClickCount() == 1) {
                            actionClick();
                            VoidLauncher.instance.repaint(10);
                        }
                        break;
                }
            }
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseover = true;
                NewsItemPanel.this.repaint(10);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseover = false;
                NewsItemPanel.this.repaint(10);
            }

        });
        updateUI();
    }
    boolean check = false;
    private Border border = new LineBorder(new Color(0, 0, 0, 25), 1, true);
    /**
     * Field initializers run before the constructor body, so padding is already set when
     * initComponents assigns it to categoryLabel, even though it is declared below.
     */
    private Border padding = new EmptyBorder(2, 8, 0, 0);

    /**
     * Age is measured from now in whole units, flooring at each step. Under one hour, including a
     * timestamp in the future, gives "Now  ". For example, 77 hours is at least 24, and 77/24 = 3,
     * so the result is "3D  "; 20 days gives 20/7 = 2, so "2W  ". Every result ends with two
     * spaces.
     */
    public String getFormatedPostTime() {
        long diff = System.currentTimeMillis() - timeStamp * 1000;
        if((diff) <(1000*60*60)){
            return "Now  ";
        }
        diff = (long) Math.floor((diff) /(1000*60*60));
        if(diff < 24){
            return diff+"H  ";
        }
        diff = (long)Math.floor(diff/24);
        if(diff < 7){
            return diff+"D  ";
        }
        diff = (long)Math.floor((double)diff/7);
        return diff+"W  ";
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        categoryLabel = new com.solreno.voidlauncher.CustomJLabel();
        articleTitleIcon = new com.solreno.voidlauncher.CustomJLabel(){
            @Override
            public boolean getIgnoreRepaint(){
                return true;
            }
        };
        postTimeLabel = new com.solreno.voidlauncher.CustomJLabel(){
            @Override
            public boolean getIgnoreRepaint(){
                return true;
            }
        };
        articleTitleFrame = new com.solreno.voidlauncher.CustomJLabel(){
            @Override
            public boolean getIgnoreRepaint(){
                return true;
            }
        };

        setMaximumSize(new Dimension(252, 60));
        setMinimumSize(new Dimension(252, 60));
        setPreferredSize(new Dimension(252, 60));
        // AbsoluteLayout lets all four labels share the origin, so they overlap as layers; Swing
        // paints earlier-added children above later ones, which puts the time label on top.
        setLayout(new AbsoluteLayout());

        // The text is computed once, from timeStamp as set before this method ran.
        postTimeLabel.setText(getFormatedPostTime());
        postTimeLabel.setForeground(new Color(255, 255, 255, 127));
        postTimeLabel.setFont(postTimeLabel.getFont().deriveFont(10.0f));
        postTimeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        postTimeLabel.setDoubleBuffered(true);
        postTimeLabel.setMaximumSize(new Dimension(252, 60));
        postTimeLabel.setMinimumSize(new Dimension(252, 60));
        postTimeLabel.setPreferredSize(new Dimension(252, 60));
        add(postTimeLabel, new AbsoluteConstraints(0, 0, -1, -1));

        categoryLabel.setForeground(new java.awt.Color(255, 255, 255, 127));
        categoryLabel.setHorizontalAlignment(SwingConstants.LEFT);
        categoryLabel.setText("");
        categoryLabel.setVerticalAlignment(SwingConstants.CENTER);
        categoryLabel.setAlignmentY(0.0F);

        categoryLabel.setMaximumSize(new Dimension(252, 60));
        categoryLabel.setMinimumSize(new Dimension(252, 60));
        categoryLabel.setPreferredSize(new Dimension(252, 60));
        categoryLabel.setBorder(padding);
        add(categoryLabel, new AbsoluteConstraints(0, 0, -1, -1));

        articleTitleFrame.setText("");
        articleTitleFrame.setDoubleBuffered(true);
        articleTitleFrame.setMaximumSize(new Dimension(252, 60));
        articleTitleFrame.setMinimumSize(new Dimension(252, 60));
        articleTitleFrame.setPreferredSize(new Dimension(252, 60));
        add(articleTitleFrame, new AbsoluteConstraints(0, 0, -1, -1));

        articleTitleIcon.setText("");
        articleTitleIcon.setDoubleBuffered(true);
        articleTitleIcon.setMaximumSize(new Dimension(252, 60));
        articleTitleIcon.setMinimumSize(new Dimension(252, 60));
        articleTitleIcon.setPreferredSize(new Dimension(252, 60));
        add(articleTitleIcon, new AbsoluteConstraints(0, 0, -1, -1));
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public com.solreno.voidlauncher.CustomJLabel articleTitleIcon;
    public com.solreno.voidlauncher.CustomJLabel postTimeLabel;
    public com.solreno.voidlauncher.CustomJLabel articleTitleFrame;
    private com.solreno.voidlauncher.CustomJLabel categoryLabel;
    // End of variables declaration//GEN-END:variables

    public void actionClick() {
        JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
            @Override
            public void run() {
                NewsItemPanel label = NewsItemPanel.this;
                // The article is rebuilt only when a different entry is clicked; clicking the
                // selected one again just repaints and scrolls back to the top.
                if (NewsPanel.instance.selected != label) {
                    // The scroll bar is marked as adjusting while content is swapped, and released
                    // after the repaint below.
                    NewsPanel.instance.jScrollPane4.getVerticalScrollBar().setValueIsAdjusting(true);

                    NewsPanel.instance.articlePanel.removeAll();
                    // The news list is fetched again and stored in NewsPanel.newsMap on each new
                    // selection.
                    NewsPanel.newsMap = DatabaseReader.getNews();
                    NewsPanel.instance.articlePanel.removeAll();
                    NewsPanel.instance.selected = label;
                    String text = "<html><body>" + article + "</body></html>";

                    Image bi = null;
                    String place = imageURL;
                    // A title block is added only when the item has an image URL. If the cached
                    // image is a BufferedImage, it is fetched again at 720x200 for the article
                    // panel; a missing image gives a title without an icon.
                    if (place != null) {
                        bi = DatabaseReader.getImage(place);
                        if (bi != null) {
                            if (bi instanceof BufferedImage) {
                                bi = DatabaseReader.getImage(place, 720, 200, true, NewsPanel.instance.articlePanel);
                            }
                        }
                        NewsPanel.instance.articlePanel.add(HTMLNewsEntry.buildTitle(bi == null ? null : new ImageIcon(bi), articleTitle, false));
                    }
                    NewsPanel.instance.articlePanel.add(HTMLNewsEntry.buildEntry(null, text, articleLink, false));
                    // Every child of jPanel4 is cast to NewsItemPanel, so that panel must hold
                    // only news entries; this one is highlighted and selected, and all others are
                    // reset.
                    for (Component com1 : NewsPanel.instance.jPanel4.getComponents()) {
                        if (com1 == label) {
                            com1.setBackground(Color.blue);
                            com1.setForeground(Color.white);
                            ((NewsItemPanel) com1).setSelected(true);
                        } else {
                            com1.setBackground(Color.lightGray);
                            com1.setForeground(Color.black);
                            ((NewsItemPanel) com1).setSelected(false);
                        }
                    }
                }
                NewsPanel.instance.articlePanel.repaint(10);
                NewsPanel.instance.jScrollPane4.getVerticalScrollBar().setValueIsAdjusting(false);
                // The reset to the top is queued as a second runnable after the content swap.
                JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                    @Override
                    public void run() {
                        NewsPanel.instance.jScrollPane4.getVerticalScrollBar().scrollRectToVisible(new Rectangle(0, -1000));
                        NewsPanel.instance.jScrollPane4.getVerticalScrollBar().setValueIsAdjusting(true);
                        NewsPanel.instance.jScrollPane4.getVerticalScrollBar().setValue(0);
                        NewsPanel.instance.jScrollPane4.getVerticalScrollBar().setValueIsAdjusting(false);
                    }

                });
            }

        });
    }
}
