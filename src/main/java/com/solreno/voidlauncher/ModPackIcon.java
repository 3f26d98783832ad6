/*
 * Builds one modpack tile as a Swing panel: a bordered layered pane holds an image canvas in the
 * centre and a translucent strip along the bottom, with the name on the left and the version on
 * the right. The tile and strip colours depend on two things: whether the modpack's key is in the
 * launcher's pinned collection, and whether the tile is selected. Paint calls made off
 * VoidLauncher.renderThread are forwarded through JavaSwingRunLaterQueue.runLaterSync. Image loads
 * report back through callback, which swaps in a new FadingImageCanvas and asks the launcher's
 * list to repaint.
 */
package com.solreno.voidlauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ModPackIcon extends javax.swing.JPanel implements IImageLoadDelayedCallback {

    /**
     * Set once in the constructor; the canvas-building code in the constructor, callback and
     * setIconDirectly reads the name, version and images from it.
     */
    private final ModPack MODPACK;
    public com.solreno.voidlauncher.FadingImageCanvas imageCanvas;
    public com.solreno.voidlauncher.CustomJLabel lblName;
    public com.solreno.voidlauncher.CustomJLabel lblVersion;
    private javax.swing.JLayeredPane layeredPane;

    // Calls from other threads are forwarded to the render thread, keeping the remaining delay.
    @Override
    public void repaint(final long time, final int x, final int y, final int width, final int height) {
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            final long originalTime = System.currentTimeMillis();
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    // Subtracts the time spent waiting in the queue from the requested delay,
                    // clamped at zero. For example, a 100 ms repaint that waited 30 ms becomes
                    // repaint(70), and one that waited 150 ms becomes repaint(0).
                    repaint(Math.max(0, time - (System.currentTimeMillis() - originalTime)), x, y, width, height);
                }
            });
        } else {
            super.repaint(time, x, y, width, height);
        }
    }

    @Override
    public void paint(final java.awt.Graphics g) {
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    // Goes through _paint rather than super.paint, so the scaled label fonts are
                    // set before the children are painted.
                    _paint(g);
                }
            });
        } else {
            _paint(g);
        }
    }

    @Override
    public void paintImmediately(final int x, final int y, final int w, final int h) {
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    paintImmediately(x, y, w, h);
                }
            });
        } else {
            super.paintImmediately(x, y, w, h);
        }
    }

    public ModPackIcon(final ModPack modpack, boolean selected) {
        // Pinned tiles get a half-transparent orange background, which is darker orange when
        // selected. Other tiles are fully transparent, or half-transparent black when selected.
        if (VoidLauncher.instance.pinned.contains(modpack.ModPackNameKey)) {
            setBackground(new java.awt.Color(255, 128, 0, 128));
            if (selected) {
                setBackground(new java.awt.Color(128, 64, 0, 128));
            }
        } else {
            setBackground(new java.awt.Color(255, 255, 255, 0));
            if (selected) {
                setBackground(new java.awt.Color(0, 0, 0, 128));
            }
        }

        setForeground(new java.awt.Color(211, 211, 211));

        this.setBorder(new EmptyBorder(0, 0, 0, 0));
        MODPACK = modpack;
        setLayout(new java.awt.BorderLayout(0, 0));

        layeredPane = new javax.swing.JLayeredPane();
        layeredPane.setBackground(new Color(255, 114, 0, 0));
        layeredPane.setBorder(new CompoundBorder(new EmptyBorder(3, 3, 3, 3), new LineBorder(new Color(128, 128, 128), 2, true)));
        // Selection replaces the grey border with a wider inset and a translucent blue line; it
        // does not add to the grey border.
        if (selected) {
            layeredPane.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new LineBorder(new Color(64, 128, 255, 128), 2, true)));
        }
        add(layeredPane, java.awt.BorderLayout.CENTER);
        layeredPane.setLayout(new java.awt.BorderLayout(0, 0));

        JPanel panel = new JPanel();
        layeredPane.add(panel, BorderLayout.SOUTH);
        panel.setForeground(Color.WHITE);
        panel.setBorder(new EmptyBorder(2, 1, 4, 1));

        if (VoidLauncher.instance.pinned.contains(modpack.ModPackNameKey)) {
            panel.setBackground(new Color(255, 128, 0, 40));
        } else {
            panel.setBackground(new Color(255, 255, 255, 40));
        }
        panel.setLayout(new BorderLayout(0, 0));

        lblName = new com.solreno.voidlauncher.CustomJLabel("ModpackName");
        lblName.setMaximumSize(new java.awt.Dimension(1000, 1000));
        lblName.setMinimumSize(new java.awt.Dimension(0, 0));
        lblName.setForeground(Color.WHITE);
        lblName.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(lblName, BorderLayout.WEST);

        lblVersion = new com.solreno.voidlauncher.CustomJLabel("V1.1RC9");
        // lblVersion copies lblName's font after it is set, so both end up bold 14.
        // Swapping these two lines would give lblVersion the unbolded base font.
        lblName.setFont(lblName.getFont().deriveFont(java.awt.Font.BOLD, 14));
        lblVersion.setFont(lblName.getFont().deriveFont(java.awt.Font.BOLD, 14));
        lblVersion.setForeground(Color.WHITE);
        lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(lblVersion, BorderLayout.EAST);

        imageCanvas = new com.solreno.voidlauncher.FadingImageCanvas(null, 1);
        imageCanvas.type = 1;
        layeredPane.add(imageCanvas, BorderLayout.CENTER);

        if (MODPACK != null) {
            // Passes this panel, which implements IImageLoadDelayedCallback, to getTileImage;
            // callback below handles both a null and a non-null image.
            imageCanvas.setIconDirectly(MODPACK.getTileImage(ModPackIcon.this), MODPACK);
            imageCanvas.setVerticalAlignment(SwingConstants.CENTER);
            imageCanvas.setHorizontalAlignment(SwingConstants.CENTER);
            imageCanvas.setBackground(new Color(0, 0, 0, 0));
            imageCanvas.setOpaque(false);
            lblName.setText(MODPACK.ModPackDisplayName + "  ");
            // Drops the first two characters of ModPackVersion and appends the minor version, so
            // "ab3.1" with minorVersion 4 shows "3.1.4". A version shorter than two characters
            // makes substring throw. Callback and setIconDirectly set the version without the
            // minor part.
            lblVersion.setText(MODPACK.ModPackVersion.substring(2) + "." + MODPACK.minorVersion);

        }
    }

    @Override
    public String toString() {
        return "";
    }
    /**
     * Derived on the first _paint from that call's clip width and reused afterwards, so later
     * width changes do not change the font.
     */
    java.awt.Font newFont;

    /**
     * Snaps the fractional part of f to a quarter step: below 0.25 goes to 0, below 0.5 to 0.5,
     * below 0.75 to 0.75, and anything else up to the next whole number. For example, 12.3 gives
     * 12.5 and 12.8 gives 13.
     */
    public float partialRound(float f) {
        float ret = (float) Math.floor(f);
        float dec = f - ret;
        if (dec < 0.25f) {
            dec = 0f;
        } else if (dec >= 0.25f && dec < 0.5f) {
            dec = 0.5f;
        } else if (dec >= 0.5f && dec < 0.75f) {
            dec = 0.75f;
        } else {
            dec = 1f;
        }
        return ret + dec;
    }

    public void _paint(java.awt.Graphics g) {
        // The font size is about 4.9% of the clip width: a 200-pixel clip gives 9.836, which
        // partialRound turns into 10.
        float size = partialRound(g.getClipBounds().width * 0.04918f);
        if (newFont == null) {
            newFont = lblName.getFont().deriveFont(java.awt.Font.BOLD, size);
        }

        lblName.setFont(newFont);
        lblVersion.setFont(newFont);

        if (g instanceof java.awt.Graphics2D) {
            ((java.awt.Graphics2D) g).setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            ((java.awt.Graphics2D) g).setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                    java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        super.paint(g);
    }

    public void setType(int type) {
        // Only reaches the current canvas; setIconDirectly and the non-null image path of callback
        // replace it with a canvas of type 1.
        imageCanvas.type = type;
    }

    // Scales the image with area averaging into an RGB image of the given size.
    static java.awt.image.BufferedImage resizeImage(java.awt.image.BufferedImage originalImage,
            int targetWidth, int targetHeight) throws IOException {
        java.awt.Image resultingImage = originalImage.getScaledInstance(targetWidth, targetHeight, java.awt.Image.SCALE_AREA_AVERAGING);
        java.awt.image.BufferedImage outputImage = new java.awt.image.BufferedImage(targetWidth, targetHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
        outputImage.getGraphics().drawImage(resultingImage, 0, 0, null);
        return outputImage;
    }

    /**
     * A null image makes the tile fall back to MODPACK's main image. Otherwise the image is scaled
     * when needed, a fresh canvas showing it replaces the current one, and the launcher's list is
     * repainted. In both paths the canvas is swapped only when MODPACK is non-null.
     */
    public void callback(java.awt.image.BufferedImage image, IImageProvider modpack, int type) {
        if (image == null) {
            if (MODPACK != null) {
                layeredPane.remove(imageCanvas);
                imageCanvas = new com.solreno.voidlauncher.FadingImageCanvas(null, 1);
                imageCanvas.setIconDirectly(MODPACK.getMainImage(ModPackIcon.this), MODPACK);
                imageCanvas.setVerticalAlignment(SwingConstants.CENTER);
                imageCanvas.setHorizontalAlignment(SwingConstants.CENTER);
                imageCanvas.setBackground(new Color(0, 0, 0, 0));
                imageCanvas.setOpaque(false);
                lblName.setText(MODPACK.ModPackDisplayName + "  ");
                lblVersion.setText(MODPACK.ModPackVersion.substring(2));
                layeredPane.add(imageCanvas, java.awt.BorderLayout.CENTER);
            }
            // After the swap above, this targets the new canvas; with a null MODPACK it updates
            // the existing one.
            if (imageCanvas != null) {
                imageCanvas.modpack = modpack;
                imageCanvas.type = type;
            }
            return;
        }
        // Only type 1 images are scaled, and only the width is checked: a 400×260 image becomes
        // 200×130, while a 200×300 image is kept as it is.
        if (image.getWidth() != 200 && type == 1) {
            try {
                image = resizeImage(image, 200, 130);
            } catch (IOException ex) {
                Logger.getLogger(ModPackIcon.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // When MODPACK is non-null these settings go to the canvas that is removed just below, so
        // they last only when MODPACK is null.
        if (imageCanvas != null) {
            imageCanvas.modpack = modpack;
            imageCanvas.type = type;
        }
        if (MODPACK != null) {
            layeredPane.remove(imageCanvas);
            imageCanvas = new com.solreno.voidlauncher.FadingImageCanvas(image, 1);
            imageCanvas.modpack = MODPACK;
            imageCanvas.setIconDirectly(image, imageCanvas.modpack);
            imageCanvas.type = 1;
            imageCanvas.setVerticalAlignment(SwingConstants.CENTER);
            imageCanvas.setHorizontalAlignment(SwingConstants.CENTER);
            imageCanvas.setBackground(new Color(0, 0, 0, 0));
            imageCanvas.setOpaque(false);
            lblName.setText(MODPACK.ModPackDisplayName + "  ");
            lblVersion.setText(MODPACK.ModPackVersion.substring(2));
            layeredPane.add(imageCanvas, java.awt.BorderLayout.CENTER);
            // Asks the launcher's list to repaint within 10 ms so the new canvas is shown.
            VoidLauncher.instance.list.repaint(10);
        }
    }

    public void setIconDirectly(java.awt.image.BufferedImage bi, IImageProvider ip) {
        // The outgoing canvas receives the image and ip before it is removed; its replacement is
        // built from the same image with MODPACK as its provider.
        imageCanvas.setIconDirectly(bi, ip);
        layeredPane.remove(imageCanvas);
        imageCanvas = new com.solreno.voidlauncher.FadingImageCanvas(null, 1);
        imageCanvas.modpack = MODPACK;
        imageCanvas.setIconDirectly(bi, imageCanvas.modpack);
        imageCanvas.type = 1;
        imageCanvas.setVerticalAlignment(SwingConstants.CENTER);
        imageCanvas.setHorizontalAlignment(SwingConstants.CENTER);
        imageCanvas.setBackground(new Color(0, 0, 0, 0));
        imageCanvas.setOpaque(false);
        // Unlike callback, this method reads MODPACK without a null check, so it needs a non-null
        // modpack.
        lblName.setText(MODPACK.ModPackDisplayName + "  ");
        lblVersion.setText(MODPACK.ModPackVersion.substring(2));
        layeredPane.add(imageCanvas, java.awt.BorderLayout.CENTER);
        VoidLauncher.instance.list.repaint(10);
    }

    public void setIcon(List<URI> uri, IImageProvider ip, IImageLoadDelayedCallback cb) {
        // A null cb makes the current canvas serve as its own callback.
        imageCanvas.setIcon(uri, ip, cb == null ? imageCanvas : cb);
    }

}
