/*
 * Replaces Nimbus background painters for combo boxes and buttons with drawn ones. install builds
 * three AbstractRegionPainter instances in turn, reusing one local variable, and registers each
 * under state-specific UIManager keys. The first is a flat dark fill for enabled, focused and
 * pressed combo boxes, and the second a flat blue fill for hovered ones. The third draws a rounded
 * button whose gradient depends on its pressed, rollover and enabled state.
 * VoidLauncherNimbusDarkTheme reaches this class reflectively when its first painter class cannot
 * be installed.
 */
package com.solreno.voidlauncher;

import javax.swing.plaf.nimbus.AbstractRegionPainter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class VoidLauncherNimbusDarkTheme3 {
    
    public static void install(final LookAndFeel laf) {
        
        AbstractRegionPainter myPainter = new AbstractRegionPainter() {
            @Override
            protected PaintContext getPaintContext() {
                // No insets, no canvas size and no inversion, so doPaint receives the component's
                // actual width and height.
                return new PaintContext(null, null, false);
            }

            @Override
            protected void doPaint(final Graphics2D g, final JComponent c, final int width, final int height, final Object[] extendedCacheKeys) {
                g.setColor(new Color(52, 66, 78, 255));
                Shape paintShape = new Rectangle(0, 0, width, height);
                g.fill(paintShape);
            }
        };

        // Registered in both the look-and-feel and developer defaults, so either table yields this
        // painter for these three combo box states.
        UIManager.getLookAndFeelDefaults().put("ComboBox[Enabled].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("ComboBox[Focused].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("ComboBox[Focused+Pressed].backgroundPainter", myPainter);

        UIManager.getDefaults().put("ComboBox[Enabled].backgroundPainter", myPainter);
        UIManager.getDefaults().put("ComboBox[Focused].backgroundPainter", myPainter);
        UIManager.getDefaults().put("ComboBox[Focused+Pressed].backgroundPainter", myPainter);

        myPainter = new AbstractRegionPainter() {
            @Override
            protected PaintContext getPaintContext() {
                return new PaintContext(null, null, false);
            }

            @Override
            protected void doPaint(final Graphics2D g, final JComponent c, final int width, final int height, final Object[] extendedCacheKeys) {
                g.setColor(new Color(66, 139, 221));
                Shape paintShape = new Rectangle(0, 0, width, height);
                g.fill(paintShape);
            }
        };

        // The hover painter goes only into the look-and-feel defaults; the two mouse-over combo
        // box keys are not written to getDefaults.
        UIManager.getLookAndFeelDefaults().put("ComboBox[MouseOver].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("ComboBox[Focused+MouseOver].backgroundPainter", myPainter);


        myPainter = new AbstractRegionPainter() {
            @Override
            protected PaintContext getPaintContext() {
                return new PaintContext(null, null, false);
            }

            @Override
            protected void doPaint(final Graphics2D g, final JComponent c, final int width, final int height, final Object[] extendedCacheKeys) {
                    Color baseColor = new Color(66, 139, 221);
                // This gradient ends at height - 3 to match the outline's bottom edge. The
                // rollover and pressed gradients run to the full height.
                Paint basePainter = new GradientPaint(0, 0, baseColor, 0, height - 3, new Color(50, 104, 166));
                Paint rolloverPainter = new GradientPaint(0, 0, new Color(117, 131, 139), 0, height, new Color(95, 106, 112));
                Paint pressedPainter = new GradientPaint(0, 0, new Color(76, 88, 95), 0, height, new Color(51, 59, 64));
                // The outline spans the component minus 3 pixels, and the fill shape is inset by 1
                // with 5 pixels removed. On an 80x30 button, the outline is 77x27 from (0,0) and
                // the fill is 75x25 from (1,1), both with 20-pixel corner arcs.
                Shape border = new RoundRectangle2D.Float(0, 0, width - 3, height - 3, 20, 20);
                Shape shape = new RoundRectangle2D.Float(1, 1, width - 5, height - 5, 20, 20);
                // This solid colour is the fallback paint: a disabled button that is neither
                // pressed nor hovered keeps it, because none of the branches below apply.
                g.setColor(baseColor);

                // The cast requires this painter to be used only for JButton components, which the
                // Button keys below guarantee.
                JButton button = (JButton) c;
                // Pressed is checked first, so it outranks rollover, and rollover outranks the
                // plain enabled gradient.
                if (button.getModel().isPressed()) {
                    g.setPaint(pressedPainter);
                }else if (button.getModel().isRollover()) {
                    g.setPaint(rolloverPainter);
                } else if (button.isEnabled()) {
                    g.setPaint(basePainter);
                }

                g.fill(shape);

                // When the button is focused or pressed, the larger outline shape is filled with
                // the current paint over the inner fill, then stroked 2 pixels wide in the base
                // blue.
                if (button.isFocusOwner() || button.getModel().isPressed()) {
                    g.fill(border);
                    g.setStroke(new BasicStroke(2));
                    g.setPaint(baseColor);
                    g.draw(border);
                }

                // A 1-pixel black outline of the inner shape is drawn last, so it stays visible on
                // top of any focus fill.
                g.setStroke(new BasicStroke(1));
                g.setPaint(Color.black);
                g.draw(shape);
            }
        };

        // The same button painter is registered for all twelve enabled, default, pressed,
        // mouse-over and focused combinations, so the button's look is decided inside doPaint
        // rather than by which key Nimbus picks.
        UIManager.getLookAndFeelDefaults().put("Button[Enabled].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Default].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Default+Pressed].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Default+MouseOver].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Default+Focused].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Default+Focused+Pressed].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Default+Focused+MouseOver].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Pressed].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[MouseOver].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Focused].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Focused+MouseOver].backgroundPainter", myPainter);
        UIManager.getLookAndFeelDefaults().put("Button[Focused+Pressed].backgroundPainter", myPainter);


        // The same twelve keys are repeated in the developer defaults, which UIManager lookups
        // check before the look-and-feel table.
        UIManager.getDefaults().put("Button[Enabled].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Default].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Default+Pressed].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Default+MouseOver].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Default+Focused].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Default+Focused+Pressed].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Default+Focused+MouseOver].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Pressed].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[MouseOver].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Focused].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Focused+MouseOver].backgroundPainter", myPainter);
        UIManager.getDefaults().put("Button[Focused+Pressed].backgroundPainter", myPainter);
    }
}
