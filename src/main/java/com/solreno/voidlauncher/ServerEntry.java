/*
 * Lays out one server row in a BorderLayout: a 64 px picture on the left, three text lines in the
 * middle and optional buttons on the right. The no-argument constructor only sets the row's border
 * and fixed 80 px height, and the server constructor builds on it. The picture is read on
 * VoidLauncher.shared and set on the event queue, so the row shows at once and the picture
 * follows. Play passes the pack and the address taken from the ip label to VoidLauncher.play, and
 * Download opens the link in the browser.
 */
package com.solreno.voidlauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * One 80 px row of the Servers view: picture, name, ip and description, with Play when the server
 * names a pack and Download when it has a download link. Without a server the row stays empty.
 */
public class ServerEntry extends JPanel {

    public ServerEntry() {
        setOpaque(false);
        // A 1 px dark line under each row separates stacked rows, and the inner border pads the
        // content.
        setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(32, 37, 42)), new EmptyBorder(8, 8, 7, 12)));
        setPreferredSize(new Dimension(700, 80));
        // Minimum and maximum height are both 80, so a vertical BoxLayout keeps every row 80 px
        // tall while its width can stretch.
        setMinimumSize(new Dimension(0, 80));
        setMaximumSize(new Dimension(Short.MAX_VALUE, 80));
        // Leaves a 10 px gap between the picture, the texts and the buttons.
        setLayout(new BorderLayout(10, 0));
    }

    public ServerEntry(final Server server) {
        this();
        final CustomJLabel picture = new CustomJLabel();
        // Reserves the 64x64 space before the picture arrives.
        picture.setPreferredSize(new Dimension(64, 64));
        add(picture, BorderLayout.WEST);
        // The picture is fetched in the background and shown once loaded; a row whose picture
        // cannot be read keeps the empty space.
        VoidLauncher.shared.execute(new Runnable() {
            public void run() {
                try {
                    BufferedImage bi = ImageIO.read(new URL(server.image));
                    // ImageIO.read gives null rather than throwing when no reader recognizes the
                    // data.
                    if (bi == null) {
                        return;
                    }
                    // Scaled off the event queue, so the UI thread does no image work.
                    final Image scaled = NewsItemPanel.rescaleImage(bi, 64, 64, null);
                    JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
                        public void run() {
                            picture.setIcon(new ImageIcon(scaled));
                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Three equal rows: name, ip and description.
        JPanel texts = new JPanel(new GridLayout(3, 1));
        texts.setOpaque(false);
        CustomJLabel name = new CustomJLabel(server.name);
        name.setForeground(Color.WHITE);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 15f));
        texts.add(name);
        CustomJLabel ip = new CustomJLabel(server.ip);
        ip.setForeground(new Color(211, 211, 211));
        texts.add(ip);
        CustomJLabel description = new CustomJLabel(server.description);
        description.setForeground(Color.LIGHT_GRAY);
        texts.add(description);
        add(texts, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        // The 6 px left inset spaces the two buttons apart when both are shown.
        gbc.insets = new Insets(0, 6, 0, 0);
        if (server.modpack != null) {
            JButton btnPlay = new JButton("Play");
            btnPlay.setOpaque(false);
            btnPlay.setForeground(Color.WHITE);
            btnPlay.setFont(btnPlay.getFont().deriveFont(14.0f));
            btnPlay.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // ServersPanel labels the ip ("  IP: host"), and a server without one shows
                    // "None", which starts the pack with no server.
                    String address = server.ip.substring("  IP: ".length());
                    // Cutting off the six-character label, "  IP: host:25565" gives "host:25565".
                    VoidLauncher.instance.play(server.modpack, address.equals("None") ? null : address);
                }
            });
            buttons.add(btnPlay, gbc);
        }
        if (server.url != null) {
            JButton btnDownload = new JButton("Download");
            btnDownload.setOpaque(false);
            btnDownload.setForeground(Color.WHITE);
            btnDownload.setFont(btnDownload.getFont().deriveFont(14.0f));
            btnDownload.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Without desktop support the click does nothing.
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().browse(server.url.toURI());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            buttons.add(btnDownload, gbc);
        }
        add(buttons, BorderLayout.EAST);
    }
}
