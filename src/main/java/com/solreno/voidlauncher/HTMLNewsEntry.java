package com.solreno.voidlauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The two parts of the article view that NewsItemPanel.actionClick stacks in
 * NewsPanel.articlePanel. The boolean arguments are not used.
 */
public class HTMLNewsEntry {

    /**
     * The article's picture with its title below it.
     */
    public static JComponent buildTitle(ImageIcon icon, String title, boolean unused) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        CustomJLabel picture = new CustomJLabel();
        picture.setIcon(icon);
        panel.add(picture, BorderLayout.CENTER);

        CustomJLabel label = new CustomJLabel(title);
        label.setFont(label.getFont().deriveFont(18f));
        label.setForeground(Color.WHITE);
        label.setBorder(new EmptyBorder(6, 10, 0, 10));
        panel.add(label, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The article as read-only HTML, followed by a "Read more" link that opens link in the
     * browser.
     */
    public static JComponent buildEntry(ImageIcon icon, String html, final URL link, boolean unused) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JEditorPane editor = new JEditorPane();
        editor.setEditable(false);
        editor.setContentType("text/html");
        // The component's font and colour are used for text the HTML does not style itself.
        editor.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        editor.setForeground(new Color(230, 230, 230));
        editor.setOpaque(false);
        editor.setBorder(new EmptyBorder(4, 10, 4, 10));
        editor.setText(html);
        panel.add(editor, BorderLayout.CENTER);

        CustomJLabel more = new CustomJLabel("<html><u>Read more</u></html>");
        more.setForeground(new Color(66, 139, 221));
        more.setBorder(new EmptyBorder(0, 10, 10, 10));
        more.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        more.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(link.toURI());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        panel.add(more, BorderLayout.SOUTH);
        return panel;
    }
}
