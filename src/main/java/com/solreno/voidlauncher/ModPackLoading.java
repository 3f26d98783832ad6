/*
 * Shows a "Starting Modpack" window with a status label, an indeterminate progress bar that paints
 * its string, and a Cancel button. Hiding it in any way (Cancel, the close box, setVisible(false),
 * hide or dispose) runs the same cleanup. The launcher is re-enabled and raised, and every
 * Downloader in Downloader.instances plus the constructor's one is flagged to stop and
 * interrupted. That downloader's modpack also leaves Downloader.runningModpacks, and
 * Downloader.downloadQueue is shut down and replaced with a new single-thread executor. The last
 * window constructed is kept in a static field.
 */
package com.solreno.voidlauncher;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.concurrent.Executors;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ModPackLoading extends javax.swing.JFrame {

    public com.solreno.voidlauncher.CustomJLabel jLabel1;
    private javax.swing.JLayeredPane jLayeredPane1;
    public javax.swing.JProgressBar jProgressBar1;
    public javax.swing.JButton cancelButton;
    java.awt.Font newFont;

    // Calls from other threads are forwarded to the render thread, keeping the remaining delay.
    @Override
    public void repaint(final long time, final int x, final int y, final int width, final int height) {
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            final long originalTime = System.currentTimeMillis();
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    // The queue wait is subtracted from the delay: a 50 ms request that waited 20
                    // ms becomes repaint(30), and the result never drops below 0.
                    repaint(Math.max(0, time - (System.currentTimeMillis() - originalTime)), x, y, width, height);
                }
            });
        } else {
            super.repaint(time, x, y, width, height);
        }
    }
    /**
     * Holds the most recently constructed window; instance() returns null until one is built.
     */
    private static ModPackLoading instance;
    /**
     * Typed as Object; the cleanup acts on it only when it is a Downloader, and any other value is
     * ignored.
     */
    private Object downloader;

    @Override
    public void dispose() {
        try {

            // Re-enables the launcher and makes it always-on-top, then clears that flag in a later
            // event on the Swing event thread, so the launcher is on top only briefly.
            VoidLauncher.instance.setEnabled(true);
            VoidLauncher.instance.setAlwaysOnTop(true);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    VoidLauncher.instance.setAlwaysOnTop(false);
                }
            });
            // Each registered downloader is flagged to stop and its executingTask interrupted, and
            // shutdownNow runs on the shared queue once per downloader. With no registered
            // downloaders the queue is not shut down here, but it is still replaced below.
            Iterator<Downloader> it = Downloader.instances.iterator();
            while (it.hasNext()) {
                Downloader next = it.next();
                next.stop = true;
                Downloader.downloadQueue.shutdownNow();
                try {
                    // Any Throwable from locking or interrupting is swallowed, including one
                    // caused by a null executingTask, so the loop moves on to the next downloader.
                    synchronized (next.executingTask) {
                        next.executingTask.interrupt();
                    }
                } catch (Throwable t) {
                }

            }
            if (downloader instanceof Downloader) {
                try {
                    // The removal runs while holding runningModpacks' lock; a failure there is
                    // swallowed, so the stop flag and interrupt below still happen.
                    synchronized (Downloader.runningModpacks) {
                        Downloader.runningModpacks.remove(((Downloader) downloader).modpack);
                    }
                } catch (Throwable t) {
                }
                ((Downloader) downloader).stop = true;
                try {
                    synchronized (((Downloader) downloader).executingTask) {
                        ((Downloader) downloader).executingTask.interrupt();
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }
        // Runs even when the cleanup above threw, because the outer catch swallows everything. The
        // fresh executor lets later downloads be queued after the old one was shut down.
        Downloader.downloadQueue = Executors.newSingleThreadExecutor();
        super.dispose();
    }

    @Override
    public void paint(final java.awt.Graphics g) {
        if (Thread.currentThread() != VoidLauncher.renderThread) {
            JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                public void run() {
                    VoidLauncher.renderThread = Thread.currentThread();
                    // Re-enters paint on the render thread, where the else branch calls
                    // super.paint.
                    paint(g);
                }
            });
        } else {
            super.paint(g);
        }
    }

    public ModPackLoading(Object downloader) {
        super();
        this.downloader = downloader;
        initComponents();
        // With HIDE_ON_CLOSE the close box calls setVisible(false), which runs the cleanup.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // Each new window replaces the previous one in the static field.
        instance = ModPackLoading.this;
    }

    public static ModPackLoading instance() {
        return instance;
    }

    private void initComponents() {

        jLayeredPane1 = new javax.swing.JLayeredPane();
        jLayeredPane1.setBorder(new EmptyBorder(10, 5, 5, 5));
        jLabel1 = new com.solreno.voidlauncher.CustomJLabel();
        jLabel1.setAlignmentY(Component.TOP_ALIGNMENT);
        jLabel1.setBorder(new EmptyBorder(0, 0, 5, 0));
        jLabel1.setAlignmentX(Component.CENTER_ALIGNMENT);
        jProgressBar1 = new javax.swing.JProgressBar();
        jProgressBar1.setBorder(new javax.swing.border.CompoundBorder(new EmptyBorder(0, 0, 4, 0), new LineBorder(new Color(30, 144, 255), 1, true)));
        cancelButton = new javax.swing.JButton();
        cancelButton.setBorder(new LineBorder(Color.WHITE, 1, true));
        cancelButton.setContentAreaFilled(false);
        cancelButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);

        setTitle("Starting Modpack");
        setAlwaysOnTop(true);

        setBackground(java.awt.Color.darkGray);
        setForeground(java.awt.Color.white);
        setLocationByPlatform(true);

        jLayeredPane1.setBackground(new java.awt.Color(64, 64, 64));
        jLayeredPane1.setForeground(java.awt.Color.white);
        jLayeredPane1.setOpaque(true);

        jLabel1.setBackground(java.awt.Color.darkGray);
        // The base font is read before the label is bolded, so the progress bar (12 pt) and the
        // Cancel button (14 pt) derive from the unbolded font, while the label becomes bold 16 pt.
        // A null font leaves all three unchanged.
        java.awt.Font font = jLabel1.getFont();
        if (font != null) jLabel1.setFont(font.deriveFont(java.awt.Font.BOLD).deriveFont(16f));
        jLabel1.setForeground(java.awt.Color.white);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("jLabel1");

        jProgressBar1.setBackground(new Color(52, 66, 78, 255));
        if (font != null) jProgressBar1.setFont(font.deriveFont(12f));

        jProgressBar1.setForeground(new Color(59, 168, 240));
        jProgressBar1.setIndeterminate(true);
        jProgressBar1.setStringPainted(true);
        // Overrides only the text colours: getSelectionBackground colours the string where it lies
        // over the unfilled part of the bar, and getSelectionForeground colours it over the filled
        // part.
        jProgressBar1.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {
                return new Color(200, 200, 255);
            }

            @Override
            protected Color getSelectionForeground() {
                return java.awt.Color.white;
            }
        });

        cancelButton.setBackground(new Color(59, 168, 240));
        if (font != null) cancelButton.setFont(font.deriveFont(14f));
        cancelButton.setForeground(java.awt.Color.white);
        cancelButton.setText("       Cancel       ");
        cancelButton.setOpaque(true);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Disabling the button first stops further clicks from firing while the window is
                // being hidden.
                cancelButton.setEnabled(false);
                cancelButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        // The layered pane fills the content pane, preferring 868 by 151 pixels and able to grow
        // without limit.
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLayeredPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 868, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLayeredPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 151, Short.MAX_VALUE));

        javax.swing.GroupLayout gl_jLayeredPane1 = new javax.swing.GroupLayout(jLayeredPane1);
        // Horizontally, the Cancel button sits between fixed gaps of 385 and 396 pixels. The
        // progress bar prefers 858 pixels and the label 848 pixels, and all three can stretch.
        gl_jLayeredPane1.setHorizontalGroup(gl_jLayeredPane1.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(gl_jLayeredPane1.createSequentialGroup()
                .addGap(385)
                .addComponent(cancelButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(396)
                    )
            .addGroup(gl_jLayeredPane1.createSequentialGroup()
                .addComponent(jProgressBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 858, Short.MAX_VALUE)
                .addContainerGap()
                )
            .addGroup(gl_jLayeredPane1.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 848, Short.MAX_VALUE)
                    .addContainerGap()
                    )
        );
        // Vertically, the order is: a 20-pixel gap, the label fixed at 26 pixels, an 8-pixel gap,
        // and the bar fixed at 29 pixels. Below them, a gap that prefers 22 pixels absorbs extra
        // height, and the button takes its natural height last.
        gl_jLayeredPane1.setVerticalGroup(gl_jLayeredPane1.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(gl_jLayeredPane1.createSequentialGroup()
        .addGap(20)
        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(8)
        .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)
        .addComponent(cancelButton)));
        gl_jLayeredPane1.setAutoCreateGaps(true);
        gl_jLayeredPane1.setAutoCreateContainerGaps(true);
        jLayeredPane1.setLayout(gl_jLayeredPane1);
        setMinimumSize(new java.awt.Dimension(880, 190));

        getContentPane().setLayout(layout);

        pack();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding through setVisible(false) triggers the downloader cleanup, and the window is then
        // disposed from hide.
        setVisible(false);

    }

    @Override
    public void hide() {
        // Runs the same cleanup as dispose, followed by super.hide and a one-time dispose, which
        // runs the cleanup once more.
        try {

            VoidLauncher.instance.setEnabled(true);
            VoidLauncher.instance.setAlwaysOnTop(true);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    VoidLauncher.instance.setAlwaysOnTop(false);
                }
            });

            Iterator<Downloader> it = Downloader.instances.iterator();
            while (it.hasNext()) {
                Downloader next = it.next();
                next.stop = true;
                Downloader.downloadQueue.shutdownNow();
                try {
                    synchronized (next.executingTask) {
                        next.executingTask.interrupt();
                    }
                } catch (Throwable t) {
                }

            }
            if (downloader instanceof Downloader) {
                try {
                    synchronized (Downloader.runningModpacks) {
                        Downloader.runningModpacks.remove(((Downloader) downloader).modpack);
                    }
                } catch (Throwable t) {
                }
                ((Downloader) downloader).stop = true;
                try {
                    synchronized (((Downloader) downloader).executingTask) {
                        ((Downloader) downloader).executingTask.interrupt();
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }
        Downloader.downloadQueue = Executors.newSingleThreadExecutor();
        super.hide();
        // disposing makes hide dispose the window only once, so a hide reached again during
        // dispose does not dispose again.
        if (!disposing) {
            disposing = true;
            dispose();
        }
    }
    /**
     * Never reset, so once the window has been disposed through hide, later hides only hide it.
     */
    boolean disposing = false;

    @Override
    public void setVisible(boolean b) {
        // Always-on-top follows visibility, so the window is on top only while shown.
        this.setAlwaysOnTop(b);
        // Only hiding runs the cleanup; showing goes straight to super.setVisible.
        if (!b) {
            try {
                VoidLauncher.instance.setEnabled(true);
                VoidLauncher.instance.setAlwaysOnTop(true);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        VoidLauncher.instance.setAlwaysOnTop(false);
                    }
                });

                Iterator<Downloader> it = Downloader.instances.iterator();
                while (it.hasNext()) {
                    Downloader next = it.next();
                    next.stop = true;
                    Downloader.downloadQueue.shutdownNow();
                    try {
                        synchronized (next.executingTask) {
                            next.executingTask.interrupt();
                        }
                    } catch (Throwable t) {
                    }

                }
                if (downloader instanceof Downloader) {
                    try {
                        synchronized (Downloader.runningModpacks) {
                            Downloader.runningModpacks.remove(((Downloader) downloader).modpack);
                        }
                    } catch (Throwable t) {
                    }
                    ((Downloader) downloader).stop = true;
                    try {
                        synchronized (((Downloader) downloader).executingTask) {
                            ((Downloader) downloader).executingTask.interrupt();
                        }
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
            Downloader.downloadQueue = Executors.newSingleThreadExecutor();
        }
        // For false this reaches the overridden hide, so the cleanup runs again there and the
        // window is then disposed.
        super.setVisible(b);
    }
}
