/*
 * Sets up a dark Nimbus-style colour scheme by writing colour keys into the UIManager defaults and
 * removing alternate row striping. It then installs background painters by calling a static
 * install(LookAndFeel) on VoidLauncherNimbusDarkTheme2 through reflection, and falls back to
 * VoidLauncherNimbusDarkTheme3 if that call throws. Components whose UI delegates are installed
 * after this call read these values.
 */
package com.solreno.voidlauncher;

import java.awt.Color;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class VoidLauncherNimbusDarkTheme {
    
    public static void install() {
        // Values put into getDefaults sit in the developer layer, which UIManager lookups consult
        // before the look-and-feel defaults.
        UIManager.getDefaults().put("nb.dark.theme", Boolean.TRUE);
        UIManager.getDefaults().put("control", new Color(2849713));
        UIManager.getDefaults().put("info", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("nimbusBase", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("scrollbar", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("activeCaption", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("nimbusBlueGrey", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("nimbusAlertYellow", new Color(248, 187, 0));
        UIManager.getDefaults().put("nimbusDisabledText", new Color(196, 196, 196));
        UIManager.getDefaults().put("forground", new Color(233, 233, 233, 255));
        UIManager.getDefaults().put("nimbusFocus", new Color(115, 164, 209));
        UIManager.getDefaults().put("nimbusGreen", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("nimbusInfoBlue", new Color(66, 139, 221));
        UIManager.getDefaults().put("nimbusLightBackground", new Color(52, 66, 78, 255));
        UIManager.getDefaults().put("nimbusOrange", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("nimbusRed", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("nimbusSelectedText", new Color(255, 255, 255));
        UIManager.getDefaults().put("nimbusSelectionBackground", new Color(66, 139, 221));
        UIManager.getDefaults().put("text", new Color(230, 230, 230));
        UIManager.getDefaults().put("PropSheet.setBackground", new Color(52, 66, 73, 255));
        UIManager.getDefaults().put("PropSheet.selectedSetBackground", new Color(66, 139, 221));
        UIManager.getDefaults().put("selection.highlight", new Color(59, 168, 240));
        UIManager.getDefaults().put("textArea.background", new Color(52, 66, 78, 0));        
        UIManager.getDefaults().put("textPane.background", new Color(52, 66, 78, 0));        
        UIManager.getDefaults().put("textPane.forground", new Color(230, 230, 230, 255));
        UIManager.getDefaults().put("List[Selected].textForeground", new Color(255, 255, 255));
        // Striping keys are removed from both tables, because a key left in either one would still
        // be found by a lookup.
        UIManager.getDefaults().remove("Table.alternateRowColor");
        UIManager.getDefaults().remove("List.alternateRowColor");
        UIManager.getLookAndFeelDefaults().remove("Table.alternateRowColor");
        UIManager.getLookAndFeelDefaults().remove("List.alternateRowColor");
        // The table background has zero alpha, like the text areas above, so whatever lies behind
        // them shows through.
        UIManager.getDefaults().put("Table.background", new Color(43, 55, 65, 0));
        UIManager.getDefaults().put("UIColorHighlighter.stripingBackground", new Color(52, 66, 78, 0));
        UIManager.getDefaults().put("Button.background", new Color(52, 66, 78, 255));
        UIManager.getDefaults().put("Button.forground", new Color(233, 233, 233, 255));
        try {
            // Loading the class by name means VoidLauncherNimbusDarkTheme2 only has to exist at
            // run time. Any Throwable, whether a missing class, a missing method or a failure
            // inside install, triggers the fallback.
            Class.forName("com.solreno.voidlauncher.VoidLauncherNimbusDarkTheme2").getMethod("install", new Class[]{LookAndFeel.class}).invoke(null, new Object[]{UIManager.getLookAndFeel()});
        }catch (Throwable ex) {
            // Fall back to the alternative painter set
            try {
                // If this fallback also fails, the error is swallowed, and only the colour keys
                // set above take effect.
                Class.forName("com.solreno.voidlauncher.VoidLauncherNimbusDarkTheme3").getMethod("install", new Class[]{LookAndFeel.class}).invoke(null, new Object[]{UIManager.getLookAndFeel()});
            }catch (Throwable ex2) {
                //Ignore
            }
        }
    }
}
