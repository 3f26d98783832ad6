/*
 * Builds the lower Home view: a category combo box above a scrolling column of news entries on the
 * left, and a scrolling article column on the right. Creating a panel sets the public static
 * instance, so a second panel would replace the first. Choosing a category hides the entries of
 * other categories in jPanel4 without removing them. The article column follows the viewport's
 * width so HTML wraps, and lays itself out again whenever a component is added.
 */
package com.solreno.voidlauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;

/**
 * The lower part of the Home view: the category choice and the news list on the left, the
 * selected article on the right. NewsLoader fills it; NewsItemPanel.actionClick shows an article
 * in articlePanel.
 */
public class NewsPanel extends JPanel {

    public static NewsPanel instance;
    public static List<Map> newsMap;
    public NewsItemPanel selected;

    public NewsPanel() {
        instance = this;
        initComponents();
    }

    private void initComponents() {
        Color background = new Color(52, 66, 73);
        setBackground(background);
        setLayout(new BorderLayout());

        jComboBox1 = new JComboBox();
        // Holds only "All" until other categories are added to the model.
        jComboBox1.setModel(new DefaultComboBoxModel(new String[]{"All"}));
        jComboBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // A change fires DESELECTED for the old item and SELECTED for the new one;
                // reacting only to SELECTED filters once per change.
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    jComboBox1ItemStateChanged(evt);
                }
            }
        });

        // Only NewsItemPanels go in here: actionClick casts every child.
        jPanel4 = new JPanel();
        jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.Y_AXIS));
        jPanel4.setBackground(new Color(49, 63, 75));

        jScrollPane1 = new JScrollPane(jPanel4);
        jScrollPane1.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.getViewport().setBackground(new Color(49, 63, 75));
        jScrollPane1.getVerticalScrollBar().setUI(new CustomJScrollBar());
        // Wheel and arrow scrolling move 20 px per step.
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(20);

        jPanel1 = new JPanel(new BorderLayout());
        jPanel1.setOpaque(false);
        // The left column asks for 270 px of width, and BorderLayout gives the rest to the
        // article.
        jPanel1.setPreferredSize(new Dimension(270, 300));
        jPanel1.add(jComboBox1, BorderLayout.NORTH);
        jPanel1.add(jScrollPane1, BorderLayout.CENTER);
        add(jPanel1, BorderLayout.WEST);

        articlePanel = new ArticlePanel();
        articlePanel.setLayout(new BoxLayout(articlePanel, BoxLayout.Y_AXIS));
        articlePanel.setOpaque(false);
        // actionClick replaces the article without laying it out again; do it here.
        articlePanel.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                articlePanel.revalidate();
            }
        });

        jScrollPane4 = new JScrollPane(articlePanel);
        jScrollPane4.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane4.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane4.getViewport().setBackground(background);
        jScrollPane4.getVerticalScrollBar().setUI(new CustomJScrollBar());
        jScrollPane4.getVerticalScrollBar().setUnitIncrement(20);
        add(jScrollPane4, BorderLayout.CENTER);
    }

    /**
     * Shows only the entries of the chosen category; "All" shows every entry.
     */
    private void jComboBox1ItemStateChanged(ItemEvent evt) {
        Object category = jComboBox1.getSelectedItem();
        for (Component comp : jPanel4.getComponents()) {
            // With "Mods" chosen, an entry of category "Mods" is shown and one of "News" is
            // hidden; with "All", every entry is shown again.
            comp.setVisible("All".equals(category) || ((NewsItemPanel) comp).category.equals(category));
        }
        // Revalidating lets the BoxLayout close up the space of hidden entries.
        jPanel4.revalidate();
        jPanel4.repaint();
    }

    /**
     * Follows the width of the scroll pane, so the article's HTML wraps instead of scrolling
     * sideways.
     */
    private static class ArticlePanel extends JPanel implements Scrollable {

        public Dimension getPreferredScrollableViewportSize() {
            // Uses the preferred size as the viewport size.
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Page up and page down move one visible height.
            return visibleRect.height;
        }

        public boolean getScrollableTracksViewportWidth() {
            // True makes the panel exactly as wide as the viewport, so its content wraps to that
            // width.
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            // False lets the panel grow taller than the viewport and scroll vertically.
            return false;
        }
    }

    public JComboBox jComboBox1;
    public JPanel jPanel4;
    public JPanel articlePanel;
    public JScrollPane jScrollPane4;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
}
