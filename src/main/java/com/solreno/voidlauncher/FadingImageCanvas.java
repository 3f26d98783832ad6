/*
 * Shows a scaled image in a Swing label and can draw an overlay picture on top of it in two cases:
 * when the label has a LineBorder, or when its grandparent is a ModPackIcon whose background has
 * one of two red/green pairs. Painting is forced onto VoidLauncher.renderThread. A call from any
 * other thread is queued through JavaSwingRunLaterQueue.runLaterSync, and the queued task records
 * its own thread as the render thread. setIcon(List, ...) fills the icon in up to three stages: a
 * provider default, then the cached file, then a background download that rewrites the cache and
 * calls the provider back. DEFAULT is shared between setIcon and CachedDefaultLoader, which runs
 * on the canvas's own single-thread executor.
 */
package com.solreno.voidlauncher;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * Label that paints a scaled image icon, optionally overlaid with a border or
 * frame image, and loads its icon from a local cache and a remote URI.
 */
public class FadingImageCanvas extends javax.swing.JLabel implements IImageLoadDelayedCallback {

    /**
     * Reports true whatever setIgnoreRepaint was given.
     */
    @Override
    public boolean getIgnoreRepaint() {
        return true;
    }

    @Override
    public void callback(BufferedImage image, IImageProvider modpack, int type) {
    }
    public IImageProvider modpack;
    /**
     * Selects which cache file, which entry of the URI list and which fallback size are used; it
     * stays 0 until setType is called.
     */
    int type = 0;

    /**
     * Keeps the image but sets no icon, so nothing is drawn until a setIcon method runs; width and
     * height stay 0, so setIconDirectly falls back to the component size.
     */
    public FadingImageCanvas(BufferedImage image, float maxTransparency) {
        super();
        image1 = image;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Builds the first icon at width x height and keeps both values, so every later
     * setIconDirectly call scales to this same fixed size. image must be non-null.
     */
    public FadingImageCanvas(BufferedImage image, int width, int height, float maxTransparency) {
        super(new javax.swing.ImageIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH)));
        image1 = image;

        this.width = width;
        this.height = height;
        super.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /**
     * Returning false makes Swing paint what lies behind the label first, so transparent parts of
     * the icon and the overlay show the parent.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public boolean isLightweight() {
        return true;
    }
    /**
     * Zoom factor for the overlay only, as the icon is drawn unscaled; 1 draws the overlay at its
     * full bounds-sized copy.
     */
    public float currentScale = 1.0f;
    private Image image1;
    IImageLoadDelayedCallback altCB;

    @Override
    public void paint(Graphics g) {
        // Any thread other than the recorded render thread blocks here until the queued
        // PaintOnRenderThread has run _paint with this same Graphics.
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new PaintOnRenderThread(this, g));
        } else {
            _paint(g);
        }
    }

    @Override
    public void paintImmediately(int x, int y, int w, int h) {
        // Off the render thread, the queued task first records its thread as the render thread and
        // then calls this method again, which now takes the super branch, so the call does not
        // loop.
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new PaintImmediatelyOnRenderThread(this, x, y, w, h));
        } else {
            super.paintImmediately(x, y, w, h);
        }
    }

    /**
     * Draws the icon at the origin, then the overlay kept in background. In the LineBorder case
     * the overlay is loaded once, at the bounds size of the first paint; the ModPackIcon case
     * reloads frame.png on every paint.
     */
    public void _paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (getBorder() instanceof javax.swing.border.LineBorder) {
            // The icon is drawn 30 right and 4 down at 80% width. The later scales and translates
            // nearly cancel: x is 0.8 * 1.25 = 1.0 with +30 then -30, and y is 0.94 * 1.075 =
            // 1.0105 with +4 then -5, so an overlay point (x, y) lands at about (x, 1.0105y -
            // 1.05).
            g2.translate(30, 4);
            g2.scale(0.8, 1);
            if (getIcon() != null) {
                getIcon().paintIcon(this, g, 0, 0);
            }
            g2.scale(1, 0.94);
            if (getBorder() != null && getBorder() instanceof javax.swing.border.LineBorder) {
                // Loaded only once, so a later resize keeps the first scaled copy; a failed load
                // is ignored and leaves background as it was.
                if (background == null) {
                    try {
                        background = ImageIO.read(getClass().getResource("/resources/border.png")).getScaledInstance(getBounds().width, getBounds().height, Image.SCALE_SMOOTH);
                    } catch (Exception e) {
                    }
                }
                g2.scale(1.25, 1.075f);
                g2.translate(-30, -5);
                // scale the image
                try {

                    double translateX = 0;
                    double translateY = 0;
                    if (getHorizontalAlignment() == SwingConstants.CENTER) {
                        // Centres the zoomed overlay, then moves it further left as it shrinks.
                        // For width 300 and currentScale 0.8: 150 - 120 - 0.2 * 35 = 23.
                        translateX = (getWidth() / 2d) - (getWidth() * currentScale / 2d) - ((1d - currentScale) * 35);
                    }
                    if (getVerticalAlignment() == SwingConstants.CENTER) {
                        // Same rule for height: height 150 at scale 0.8 gives 75 - 60 - 0.2 * 20 =
                        // 11.
                        translateY = (getHeight() / 2d) - (getHeight() * currentScale / 2d) - ((1d - currentScale) * 20);
                    }
                    g2.translate(translateX, translateY);
                    AffineTransform at = new AffineTransform(currentScale, 0d, 0d, currentScale, 0d, 0d);
                    g2.transform(at);
                    g2.drawImage(background, 0, 0, null);
                    // Undoes the zoom and then the centring shift. A currentScale of 0 makes
                    // createInverse throw, and the catch below prints it.
                    g2.transform(at.createInverse());
                    g2.translate(-translateX, -translateY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (getIcon() != null) {
                getIcon().paintIcon(this, g, 0, 0);
            }

            // Prints to standard output the name of each VoidLauncher field, of any visibility,
            // that holds this label's grandparent. A failed read is logged and the loop goes on.
            for (Field f : VoidLauncher.class.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    if (f.get(VoidLauncher.instance) == getParent().getParent()) {
                        System.out.println(f.getName());
                    }
                } catch (Exception ex) {
                    Logger.getLogger(FadingImageCanvas.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Needs a parent, since getParent() is not guarded here; a null grandparent is fine,
            // because instanceof is false for it.
            if (getParent().getParent() instanceof ModPackIcon) {
                ModPackIcon mpi = (ModPackIcon) (getParent().getParent());
                // The frame is drawn only for a background of red 255 and green 128, or red 128
                // and green 64; blue is not checked.
                if ((mpi.getBackground().getRed() == 255 && mpi.getBackground().getGreen() == 128) || (mpi.getBackground().getRed() == 128 && mpi.getBackground().getGreen() == 64)) {
                    try {
                        background = ImageIO.read(getClass().getResource("/resources/frame.png")).getScaledInstance(getBounds().width, getBounds().height, Image.SCALE_SMOOTH);
                    } catch (Exception e) {
                    }
                    // Unlike the LineBorder path, nothing before this has scaled the graphics. The
                    // frame is drawn at 1.25 x 1.075 of its bounds-sized copy, offset by -30, -5
                    // in scaled space, which is -37.5, -5.375 on screen.
                    g2.scale(1.25, 1.075f);
                    g2.translate(-30, -5);
                    // scale the image
                    try {

                        double translateX = 0;
                        double translateY = 0;
                        if (getHorizontalAlignment() == SwingConstants.CENTER) {
                            translateX = (getWidth() / 2d) - (getWidth() * currentScale / 2d) - ((1d - currentScale) * 35);
                        }
                        if (getVerticalAlignment() == SwingConstants.CENTER) {
                            translateY = (getHeight() / 2d) - (getHeight() * currentScale / 2d) - ((1d - currentScale) * 20);
                        }
                        g2.translate(translateX, translateY);
                        AffineTransform at = new AffineTransform(currentScale, 0d, 0d, currentScale, 0d, 0d);
                        g2.transform(at);
                        g2.drawImage(background, 0, 0, null);
                        g2.transform(at.createInverse());
                        g2.translate(-translateX, -translateY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    public int width;
    public int height;
    public Image background;

    @Override
    public boolean isDoubleBuffered() {
        return true;
    }

    ImageDownloader imageDownloader;

    /**
     * One worker thread per canvas, so CachedDefaultLoader tasks run one at a time in the order
     * setIcon queues them.
     */
    public Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Fallback image. It starts as the provider default and is later replaced by the cached image
     * at 200x170; while it is null, the next setIcon call fetches the default again.
     */
    public Image DEFAULT;

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Size order: the fixed width and height from the constructor, then the current component
     * size, then 318x150 for type 0 or 230x150 otherwise. bi must be non-null.
     */
    @Override
    public void setIconDirectly(BufferedImage bi, IImageProvider mp) {
        if (width > 0 && height > 0) {
            setIcon(new javax.swing.ImageIcon(bi.getScaledInstance(width, height, Image.SCALE_SMOOTH)));
        } else if (getWidth() > 0 && getHeight() > 0) {
            setIcon(new javax.swing.ImageIcon(bi.getScaledInstance(getWidth(), getHeight(), Image.SCALE_SMOOTH)));
        } else {
            setIcon(new javax.swing.ImageIcon(bi.getScaledInstance((type == 0 ? 318 : 230), 150, Image.SCALE_SMOOTH)));
        }
    }

    /**
     * Draws an area-averaged scaled copy into a new RGB image with no alpha channel. That image
     * starts all black, so transparent source pixels come out black.
     */
    static BufferedImage resizeImage(Image originalImage, int targetWidth, int targetHeight) throws IOException {
        Image resultingImage = originalImage.getScaledInstance(targetWidth, targetHeight, Image.SCALE_AREA_AVERAGING);
        BufferedImage outputImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        outputImage.getGraphics().drawImage(resultingImage, 0, 0, null);
        return outputImage;
    }

    String text = "";
    boolean selected = false;

    @Override
    public void setIcon(final List<URI> strImageUrl, final IImageProvider mp, final IImageLoadDelayedCallback cb) {
        // Runs only while DEFAULT is null, so the provider default appears at once, before any
        // file or network work.
        if (DEFAULT == null) {
            DEFAULT = IImageProvider.DefaultGrabber.getDefault(mp, type);
            setIcon(new javax.swing.ImageIcon(DEFAULT));
        }
        try {
            // When a cache file exists it is shown first, and CachedDefaultLoader re-reads the
            // same file on this canvas's executor to replace DEFAULT.
            File file = mp.getCache(type);
            if (file.exists()) {
                // A cache file the reader does not recognise gives null and keeps the current icon.
                BufferedImage cached = ImageIO.read(file);
                if (cached != null) {
                    setIconDirectly(cached, mp);
                }
                executor.execute(new CachedDefaultLoader(this, mp));
            }

        } catch (IOException ex) {
            Logger.getLogger(FadingImageCanvas.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The download runs on the shared VoidLauncher executor, so setIcon returns at once.
        // strImageUrl must hold an entry at index type; a shorter list throws inside the task,
        // where the error is logged.
        VoidLauncher.shared.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the calling thread. The image is read back from the cache file, so
                    // the icon matches what was stored, and handed on to the provider, which keeps
                    // it and shows it through cb. Any failure is logged and the earlier icon stays.
                    BufferedImage bi = ImageIO.read(strImageUrl.get(type).toURL());
                    File file = mp.getCache(type);
                    // Creates the cache directory first, so the write can succeed when it does not
                    // exist yet.
                    file.getParentFile().mkdirs();
                    ImageIO.write(bi, "png", file);
                    setIconDirectly(ImageIO.read(file), mp);
                    mp.callback(bi, type, cb);
                } catch (Exception ex) {
                    Logger.getLogger(FadingImageCanvas.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Carries the Graphics of a paint call onto the queue, so that _paint can run there with it.
     */
    static class PaintOnRenderThread implements Runnable
    {
        final Graphics graphics;
        final FadingImageCanvas owner;

        PaintOnRenderThread (FadingImageCanvas owner, Graphics graphics)
        {
            this.owner = owner;
            this.graphics = graphics;
        }

        @Override
        public void run ()
        {
            // Records the queue's thread, so later paint calls made on that thread draw directly
            // instead of queuing again.
            VoidLauncher.renderThread = Thread.currentThread();
            owner._paint (graphics);
        }
    }

    static class PaintImmediatelyOnRenderThread implements Runnable
    {
        final int x;
        final int y;
        final int w;
        final int h;
        final FadingImageCanvas owner;

        PaintImmediatelyOnRenderThread(FadingImageCanvas owner, int x, int y, int w, int h) {
            this.owner = owner;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        @Override
        public void run()
        {
            VoidLauncher.renderThread = Thread.currentThread();
            owner.paintImmediately(x,
                y,
                w,
                h);
        }
    }

    static class CachedDefaultLoader implements Runnable
    {
        final IImageProvider provider;
        final FadingImageCanvas owner;

        CachedDefaultLoader (FadingImageCanvas owner, IImageProvider provider)
        {
            this.owner = owner;
            this.provider = provider;
        }

        @Override
        public void run ()
        {
            try
            {
                // A file the reader cannot decode sets DEFAULT to null, so the next setIcon
                // fetches the provider default again. Any throwable is swallowed and leaves the
                // last assigned value.
                owner.DEFAULT = ImageIO.read (provider.getCache (owner.type));
                // normalize the cached default image to 200x170
                if (owner.DEFAULT != null && owner.DEFAULT.getWidth (null) != 200)
                {
                    // Only the width is checked. A 200x100 image is kept as it is, and any other
                    // width is stretched to 200x170; for example, 318x150 becomes 200x170.
                    try
                    {
                        owner.DEFAULT = FadingImageCanvas.resizeImage (owner.DEFAULT, 200, 170);
                    } catch (IOException ex)
                    {
                        Logger.getLogger (FadingImageCanvas.class.getName()).log (Level.SEVERE, null, ex);
                    }
                }
            } catch (Throwable e)
            {
            }
        }
    }
}
