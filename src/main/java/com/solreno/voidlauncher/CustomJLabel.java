package com.solreno.voidlauncher;

import org.jdesktop.swingx.JXLabel;

/**
 * Label in the launcher's font, when Start could load it.
 */
public class CustomJLabel extends JXLabel {

    public CustomJLabel() {
        this("");
    }

    public CustomJLabel(String text) {
        super(text);
        if (Start.customFont != null) {
            setFont(Start.customFont);
        }
    }
}
