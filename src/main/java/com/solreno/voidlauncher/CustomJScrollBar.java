package com.solreno.voidlauncher;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bar: color2 fills the thumb, and color1 the track when opaqueSet is true; otherwise
 * the track stays see-through.
 */
public class CustomJScrollBar extends BasicScrollBarUI {

    public boolean opaqueSet = false;
    public Color color1 = new Color(49, 63, 75);
    public Color color2 = new Color(66, 139, 221, 150);

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
        if (opaqueSet) {
            g.setColor(color1);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        g.setColor(color2);
        g.fillRect(r.x + 2, r.y, r.width - 4, r.height);
    }
}
