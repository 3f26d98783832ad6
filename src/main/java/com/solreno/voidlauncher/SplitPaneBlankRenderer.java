/*
 * Split-pane UI delegate that overrides paint with an empty body, so this delegate draws nothing
 * for the pane.
 */
package com.solreno.voidlauncher;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class SplitPaneBlankRenderer extends BasicSplitPaneUI{
	@Override
	public void paint(Graphics g, JComponent c) {
		
	}
}
