/*
 * Shows a dialog that asks whether to update, with a logo, a prompt, Yes and No buttons and a
 * scrolling list of changelog entries. The static main creates one shared dialog on its first call
 * and shows that same dialog on every call. The constructor first builds and lays out all widgets
 * in initComponents, then turns a colon-separated changelog into list rows and hands the finished
 * model to the list through JavaSwingRunLaterQueue. Yes delegates to VoidLauncher.update, while No
 * only hides the dialog, so the shared instance can be shown again later.
 */
package com.solreno.voidlauncher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXLabel;

public class UpdateAvailable
        extends JDialog {
    
    private CustomJLabel jLabel1;
    private CustomJLabel jLabel2;
    private JList jList1;
    private JButton jButton1;
    private JButton jButton2;
    private JScrollPane jScrollPane1;
    /**
     * Shared dialog created lazily by main; it is set once and never cleared here, so the
     * changelog from the first call is the only one ever shown.
     */
    static UpdateAvailable instance;
    /**
     * Logo scaled to 200x150 once at class load; it stays null if reading the resource throws an
     * IOException, since the catch only prints the trace.
     */
    public static Image logo;
    
    static {
        try {
            BufferedImage largeLogo = ImageIO.read(UpdateAvailable.class.getResourceAsStream("/resources/VoidLogo.png"));
            logo = largeLogo.getScaledInstance(200, 150, BufferedImage.SCALE_SMOOTH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The dialog is created and shown inside a task handed to runLaterSync, and the args parameter
     * is not read.
     */
    public static void main(final String changelog, final Object[] args) {
        JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
            @Override
            public void run() {
                // Later calls skip construction and only make the existing dialog visible again,
                // ignoring their changelog argument.
                if (UpdateAvailable.instance == null) {
                    UpdateAvailable.instance = new UpdateAvailable(changelog);
                }
                instance.setVisible(true);
            }
        });
    }
    
    /**
     * The changelog must be non-null. An empty or all-colon changelog yields an empty list,
     * because blank entries are skipped.
     */
    public UpdateAvailable(final String changeLog) {
        initComponents();
        this.setResizable(false);
        final DefaultListModel<String> dlm = new DefaultListModel<String>();
        // Pattern.quote makes split treat the colon literally, so "Fixed crash: Added skins"
        // becomes the two rows "Fixed crash" and "Added skins".
        for (String line : changeLog.split(Pattern.quote(":"))) {
            line = line.trim();
            if (!line.isEmpty()) {
                // Wrap long entries into indented 75-character chunks
                if (line.length() > 75) {
                    // A 170-character entry gives a 75-character row, then a row of four spaces
                    // plus the next 71 characters, then the 28-character remainder of four spaces
                    // plus 24 characters. That is three rows in total.
                    while (line.length() > 75) {
                        dlm.addElement(line.substring(0, 75));
                        // The four-space prefix counts toward the next 75-character limit, so each
                        // continuation row carries 71 characters of text.
                        line = "    " + line.substring(75);
                    }
                }
                dlm.addElement(line);
            }
        }
        // The model is filled completely before it is attached, so the list only ever sees the
        // finished set of rows.
        JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
            @Override
            public void run() {
                jList1.setModel(dlm);
            }
        });
    }

    private void initComponents() {
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jList1 = new JList<String>();
        jList1.setBackground(new Color(2388383));
        // Disabling the list keeps the changelog read-only, so its rows cannot be selected.
        jList1.setEnabled(false);
        jLabel1 = new CustomJLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jLabel2 = new CustomJLabel();
        // Fonts are derived from the label fonts: 14pt for list rows, and 20pt for the prompt and
        // both buttons.
        jList1.setFont(jLabel1.getFont().deriveFont(14F));
        jLabel2.setFont(jLabel2.getFont().deriveFont(20F));
        jButton1.setFont(jLabel2.getFont());
        jButton2.setFont(jLabel2.getFont());
        jButton1.setMinimumSize(new Dimension(80, 30));
        jButton2.setMinimumSize(new Dimension(80, 30));
        jScrollPane1 = new JScrollPane();
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Custom thumb colours for the vertical scroll bar; horizontal scrolling is turned off
        // above, which is why long lines are wrapped in the constructor.
        CustomJScrollBar cjsb = new CustomJScrollBar();
        cjsb.opaqueSet = true;
        cjsb.color1 = new Color(20, 56, 80);
        cjsb.color2 = new Color(40, 112, 160, 100);

        jScrollPane1.getVerticalScrollBar().setUI(cjsb);

        //======== this ========
        setTitle("Update Available!");

        //---- jLabel1 ----
        jLabel1.setIcon(new ImageIcon(logo));
        jLabel1.setTextAlignment(JXLabel.TextAlignment.CENTER);
        jLabel1.setVerticalTextPosition(SwingConstants.CENTER);

        //---- jLabel2 ----
        jLabel2.setText("<html><body><center>Update Available! Update now?</center></body></html>");

        //---- jButton1 ----
        jButton1.setText("Yes");
        jButton1.addActionListener(new ActionListener()             {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        //---- jButton2 ----
        jButton2.setText("No");
        jButton2.addActionListener(new ActionListener()             {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        //---- jScrollPane1 ----
        jScrollPane1.setViewportView(jList1);
        jScrollPane1.setBounds(0, 0, 500, 500);

        GroupLayout layout = new GroupLayout(getContentPane());
        this.getContentPane().setLayout(layout);
        // Every row is centred. The scroll pane is fixed at 500 wide and the prompt at 250, and
        // the buttons sit between gaps of 66 and 62, with a stretchable gap between them that
        // prefers 178.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(jScrollPane1, 500, 500, 500)
                .addComponent(jLabel1)
                .addComponent(jLabel2, 250, 250, 250)
                .addGroup(layout.createSequentialGroup()
                    .addGap(66, 66, 66)
                    .addComponent(jButton1)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 178, Short.MAX_VALUE)
                    .addComponent(jButton2)
                    .addGap(62, 62, 62))
        );
        // Top to bottom: logo (up to 200 high), prompt (50), buttons on a shared baseline, a
        // flexible gap, then the changelog pane capped at 100 high.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 200, 200)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButton1)
                        .addComponent(jButton2))
                    .addGap(0, 3, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jScrollPane1, 0, 100, 100)
                    )
                )
        );
        // Sizes the dialog to the layout's preferred sizes; it cannot be resized afterwards
        // because the constructor calls setResizable(false).
        pack();
    }

    /**
     * The dialog stays visible after this call; all further handling is left to
     * VoidLauncher.update.
     */
    private void jButton1ActionPerformed(final ActionEvent evt) {
        VoidLauncher.update(true, null);
    }

    /**
     * Hides rather than disposes, so the shared instance survives and main can show it again.
     */
    private void jButton2ActionPerformed(final ActionEvent evt) {
        this.setVisible(false);
    }
}
