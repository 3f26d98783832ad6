/*
 * Shows up to four news cards as a 720x200 image strip above a row of radio buttons, one button
 * per card given. The constructor rescales each card image with rescaleImage and hands the images
 * and cards, in matching order, to an ImageShow canvas. Clicking a button calls canvas.moveTo with
 * that button's fixed number, while setSelection moves the selection from outside without echoing
 * back, using the ignore flag. The three paint overrides send calls made off
 * VoidLauncher.renderThread through JavaSwingRunLaterQueue.runLaterSync.
 */
package com.solreno.voidlauncher;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLayeredPane;

public class NewsSlider extends JLayeredPane implements ImageObserver
{

    final NewsElement card1;
    final NewsElement card2;
    final NewsElement card3;
    final NewsElement card4;

    @Override
    public void repaint(final long time, final int X, final int Y, final int width, final int height)
    {
        // Calls from another thread are passed to JavaSwingRunLaterQueue.runLaterSync. The
        // runnable records its own thread as renderThread first, so the repeated call passes this
        // check and reaches super instead of being queued again.
        if (Thread.currentThread() != VoidLauncher.renderThread)
        {
            final long originalTime = System.currentTimeMillis();
            JavaSwingRunLaterQueue.runLaterSync(new Runnable()
            {
                @Override
                public void run()
                {
                    VoidLauncher.renderThread = Thread.currentThread();
                    // The delay is reduced by the time spent queued and floored at zero: a 100 ms
                    // request run 30 ms later asks for 70 ms, and one run 150 ms later asks for 0.
                    NewsSlider.this.repaint(Math.max(0, time - (System.currentTimeMillis() - originalTime)), X, Y, width, height);
                }
            });
        } else
        {
            super.repaint(time, X, Y, width, height);
        }
    }

    @Override
    public void paint(final Graphics g)
    {
        // Same redirect as repaint; the Graphics g is captured by the runnable and painted with on
        // the render thread.
        if (Thread.currentThread() != VoidLauncher.renderThread)
        {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable()
            {
                @Override
                public void run()
                {
                    VoidLauncher.renderThread = Thread.currentThread();
                    NewsSlider.this.paint(g);
                }
            });
        } else
        {
            super.paint(g);
        }
    }

    @Override
    public void paintImmediately(final int X, final int Y, final int w, final int h)
    {
        if (Thread.currentThread() != VoidLauncher.renderThread)
        {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable()
            {
                @Override
                public void run()
                {
                    VoidLauncher.renderThread = Thread.currentThread();
                    NewsSlider.this.paintImmediately(X, Y, w, h);
                }
            });
        } else
        {
            super.paintImmediately(X, Y, w, h);
        }
    }

    /**
     * Fits the image to targetW x targetH in four steps. It is scaled by the target ratios clamped
     * to 0.5..1.2, drawn into an RGB buffer as wide as the original image and targetH high, and
     * shifted by a quarter of the size difference. The buffer is then stretched to exactly the
     * target. getWidth and getHeight return -1 while the size is not yet known, so the ratios rely
     * on a loaded image.
     */
    public Image rescaleImage(Image image, double targetW, double targetH, ImageObserver obs)
    {
        double ratio1 = targetH / image.getHeight(obs);
        double ratio2 = targetW / image.getWidth(obs);
        // Into 720x200, a 600x200 image (ratios 1.2 and 1.0) is scaled to 600x200, fills a 600x200
        // buffer unshifted and is stretched to 720x200. A 1440x400 image (both ratios 0.5) keeps
        // its size.
        image = image.getScaledInstance((int) (targetW / Math.min(1.2, Math.max(ratio2, 0.5))), (int) (targetH / Math.min(1.2, Math.max(ratio1, 0.5))), Image.SCALE_AREA_AVERAGING);
        BufferedImage ret = new BufferedImage((int) (targetW / ratio2), (int) (targetH), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = ret.createGraphics();
        // For the 1440x400 case the buffer is 1440x200 and the shift is (0, -50), so rows 50 to
        // 249 of the image fill the buffer and the final step halves it to 720x200.
        g2d.translate((ret.getWidth() - image.getWidth(obs)) / 4, (ret.getHeight() - image.getHeight(obs)) / 4);
        g2d.drawImage(image, 0, 0, obs);
        g2d.dispose();
        return ret.getScaledInstance((int) targetW, (int) targetH, Image.SCALE_AREA_AVERAGING);
    }

    public NewsSlider(final NewsElement n1, final NewsElement n2, final NewsElement n3, final NewsElement n4)
    {
        card1 = n1;
        card2 = n2;
        card3 = n3;
        card4 = n4;
        // initComponents must come first because it creates canvas, jPanel2 and the buttons used
        // below. The size set next replaces its 720x250.
        initComponents();
        canvas.setSize(new Dimension(720, 200));
        jToolBar1.setAlignmentY(RIGHT_ALIGNMENT);
        List<Image> images = new ArrayList<Image>();
        List<NewsElement> elements = new ArrayList<NewsElement>();
        // Each card given adds one image, one element and one button, in argument order. Null
        // cards are skipped, so with only n2 null the lists hold n1, n3 and n4, and buttons 1, 3
        // and 4 appear.
        if (n1 != null)
        {
            images.add(rescaleImage(n1.image, 720, 200, this));
            elements.add(n1);
            jPanel2.add(jRadioButton1);
        }
        if (n2 != null)
        {
            images.add(rescaleImage(n2.image, 720, 200, this));
            elements.add(n2);
            jPanel2.add(jRadioButton2);
        }
        if (n3 != null)
        {
            images.add(rescaleImage(n3.image, 720, 200, this));
            elements.add(n3);
            jPanel2.add(jRadioButton3);
        }

        if (n4 != null)
        {
            images.add(rescaleImage(n4.image, 720, 200, this));
            elements.add(n4);
            jPanel2.add(jRadioButton4);
        }
        canvas.setImgFiles(images, elements);
        // Equal minimum, maximum and preferred sizes stop the vertical BoxLayout from stretching
        // or shrinking the canvas.
        canvas.setMaximumSize(new Dimension(720, 200));
        canvas.setMinimumSize(new Dimension(720, 200));
        canvas.setPreferredSize(new Dimension(720, 200));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        setOpaque(false);

        buttonGroup1 = new javax.swing.ButtonGroup();
        jToolBar1 = new javax.swing.JToolBar();
        jRadioButton3 = new javax.swing.JRadioButton();
        jRadioButton4 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton1 = new javax.swing.JRadioButton();
        canvas = new com.solreno.voidlauncher.ImageShow(this);
        canvas.setSize(new java.awt.Dimension(720, 250));
        jPanel2 = new javax.swing.JPanel(true);
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.X_AXIS));
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        jToolBar1.setBorder(null);
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setAlignmentY(RIGHT_ALIGNMENT);
        jToolBar1.setAlignmentX(RIGHT_ALIGNMENT);
        jToolBar1.setOpaque(false);

        jRadioButton3.setFocusable(false);
        jRadioButton3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jRadioButton3.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // Each button forwards item events to its own handler, which passes a fixed number from 1
        // to 4 to canvas.moveTo.
        jRadioButton3.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jRadioButton3ItemStateChanged(evt);
            }
        });

        jRadioButton4.setFocusable(false);
        jRadioButton4.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jRadioButton4.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        jRadioButton4.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jRadioButton4StateChanged(evt);
            }
        });

        jRadioButton1.setFocusable(false);
        jRadioButton1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jRadioButton1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        jRadioButton1.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jRadioButton1StateChanged(evt);
            }
        });

        jRadioButton2.setFocusable(false);
        jRadioButton2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jRadioButton2.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        jRadioButton2.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jRadioButton2StateChanged(evt);
            }
        });

        // The group keeps one button selected, so a click fires DESELECTED on the previous button
        // and SELECTED on the new one. The handlers act only on SELECTED.
        buttonGroup1.add(jRadioButton1);
        buttonGroup1.add(jRadioButton2);
        buttonGroup1.add(jRadioButton3);
        buttonGroup1.add(jRadioButton4);

        jToolBar1.add(jPanel2);
        jToolBar1.setAlignmentX(0.5f);
        try
        {
            add(canvas);
            add(jToolBar1);
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        setAlignmentX(0.5f);
    }

    /**
     * True only while setSelection runs, muting the handlers so a selection made from code does
     * not call canvas.moveTo back.
     */
    boolean ignore = false;

    /**
     * Takes a 0-based index: 0 selects button 1, up to 3 selecting button 4, and any other value
     * changes nothing. setSelected fires item events before returning, which is why setting the
     * flag around it silences them.
     */
    public void setSelection(int val)
    {
        ignore = true;
        if (val == 0)
        {
            jRadioButton1.setSelected(true);
        } else if (val == 1)
        {
            jRadioButton2.setSelected(true);
        } else if (val == 2)
        {
            jRadioButton3.setSelected(true);
        } else if (val == 3)
        {
            jRadioButton4.setSelected(true);
        }
        ignore = false;
    }
    private void jRadioButton1StateChanged(java.awt.event.ItemEvent evt)
    {
        if (ignore == false)
        {
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                canvas.moveTo(1);
            }
        }
    }

    private void jRadioButton2StateChanged(java.awt.event.ItemEvent evt)
    {
        if (ignore == false)
        {
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                canvas.moveTo(2);
            }
        }
    }

    private void jRadioButton3ItemStateChanged(java.awt.event.ItemEvent evt)
    {
        if (ignore == false)
        {
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                canvas.moveTo(3);
            }
        }
    }

    private void jRadioButton4StateChanged(java.awt.event.ItemEvent evt)
    {
        if (ignore == false)
        {
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                canvas.moveTo(4);
            }
        }
    }

    private javax.swing.ButtonGroup buttonGroup1;
    private com.solreno.voidlauncher.ImageShow canvas;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;
    private javax.swing.JRadioButton jRadioButton4;
    private javax.swing.JToolBar jToolBar1;
}
