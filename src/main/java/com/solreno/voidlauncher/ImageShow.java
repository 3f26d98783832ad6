/*
 * Shows a slideshow of news images, cross-fading from each image to the next and drawing a caption
 * bar and one position dot per image. setImgFiles loads the images, their NewsElement captions and
 * one radio button per image, then starts an ImageSlider thread and jumps to the first image. That
 * thread counts sleepCount down about once per millisecond, requests repaints near the end of each
 * interval and advances with moveNext and moveFirst; it also ramps mouseover up or down as the
 * pointer enters or leaves the image. Painting reads these shared fields through _paint and
 * drawIt, and calls made off the render thread are queued on the event queue.
 */
package com.solreno.voidlauncher;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ImageShow extends JPanel implements ImageObserver{

	Image img;
	
	/**
	 * imgFiles, imgElements and cbElements are parallel by index: image i, its caption element and
	 * its radio button.
	 */
	List<Image> imgFiles = new ArrayList<Image>();
	List<NewsElement> imgElements = new ArrayList<NewsElement>();
	List<JRadioButton> cbElements = new ArrayList<JRadioButton>();
	
	/**
	 * The image shown now; next holds the one it cross-fades into.
	 */
	Image file = null;
	int curImgIndex;
	
	/**
	 * Set by the constructor to the newest panel.
	 */
	public static ImageShow instance;
	/**
	 * The running slideshow thread, or null once that thread's run has finished.
	 */
	public static ImageSlider slider;
	
	NewsSlider ns;
	
	public static boolean skip = false; 
	
	// Painting is always forwarded to the render thread
	@Override
	public void repaint(final long time, final int x, final int y, final int width, final int height) {
		// Calls from other threads are queued through runLaterSync, which uses
		// EventQueue.invokeLater. The queued task records its own thread as renderThread, so the
		// re-entered call takes the direct branch.
		if(Thread.currentThread() != VoidLauncher.renderThread){
			final long originalTime = System.currentTimeMillis();
			JavaSwingRunLaterQueue.runLaterSync(new Runnable(){
				public void run() {
					VoidLauncher.renderThread = Thread.currentThread();
					// Subtracts the time spent in the queue from the requested delay, floored at
					// zero: time 50 with 20 ms elapsed gives 30.
					ImageShow.this.repaint(Math.max(0, time - (System.currentTimeMillis() - originalTime)), x, y, width, height);
				}});
		}else{
			super.repaint(time,x,y,width,height);
		}
	}
	
	@Override
	public void paint(final Graphics g) {
		if(Thread.currentThread() != VoidLauncher.renderThread){
			JavaSwingRunLaterQueue.runLaterSync(new Runnable(){
				public void run() {
					VoidLauncher.renderThread = Thread.currentThread();
					ImageShow.this._paint(g);
				}});
		}else{
			_paint(g);
		}
	}
	
	@Override
	public void paintImmediately(final int x, final int y, final int w, final int h) {
		if(Thread.currentThread() != VoidLauncher.renderThread){
			JavaSwingRunLaterQueue.runLaterSync(new Runnable(){
				public void run() {
					VoidLauncher.renderThread = Thread.currentThread();
					ImageShow.this.paintImmediately(x,y,w,h);
				}});
		}else{
			super.paintImmediately(x,y,w,h);
		}
	}
	
	public void startShow(){
		// A slider whose flag was cleared gets it set again. Otherwise any old slider is told to
		// stop and a fresh thread takes its place, run at one above minimum priority.
		if(slider != null && !slider.started){
			slider.started = true;
		}else{
			if(slider != null){
				slider.started = false;
			}
			slider = new ImageSlider();
			slider.setPriority(Thread.MIN_PRIORITY+1);
			slider.start();
		}
	}
	
	public ImageShow(NewsSlider ns) {
		setBackground(new Color(32,37,42));
		
		this.ns = ns;
		
		setLayout(null);
		
		this.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// rect stays null until setImgFiles runs. Inside it, the hand cursor and
				// isMouseOver mark the hover that the slider thread turns into the caption lift.
				if(rect != null){
					if(rect.contains(e.getPoint())){
						ImageShow.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						isMouseOver = true;
					}else{
						ImageShow.this.setCursor(null);
						isMouseOver = false;
					}
				}
			}
			@Override
			public void mouseDragged(MouseEvent e) {
			}
		});
		this.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {
				ImageShow.this.setCursor(null);
				isMouseOver = false;
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1){
					if(rect != null){
						if(rect.contains(e.getPoint())){
							// moveTo is 1-based, so curImgIndex + 1 keeps the same image but sets
							// sleepCount to 20000, holding it about 20 s. The news list is then
							// switched to "Modpack" and the item whose link matches the current
							// element is clicked.
							moveTo(curImgIndex + 1);
							NewsPanel.instance.jComboBox1.getModel().setSelectedItem("Modpack");
							for(Component comp : NewsPanel.instance.jPanel4.getComponents()){
								if(comp instanceof NewsItemPanel){
									NewsItemPanel item = (NewsItemPanel) comp;
									if(item.articleLink.toString().equals(imgElements.get(curImgIndex).link.toString())){
										item.actionClick();
									}
								}
							}
						}
					}
				}
			}
		});
		
		instance = this;
		
	}
	/**
	 * Clickable image area: 700 wide, as tall as the first image.
	 */
	Rectangle rect = null;
	public void _paint(Graphics g){
		if(!isShowing() || !isVisible() || !getParent().isVisible()){ 
			return;
		}
		// The NewsSlider selection is updated before the empty check, so it follows curImgIndex
		// even with no images.
		ns.setSelection(curImgIndex);
		if(imgFiles.isEmpty()) return;
		
		// file is normally set by the move methods; this covers a paint that comes before any of
		// them.
		if(file == null){
			file = imgFiles.get(curImgIndex);
		}

		img = file;
		drawIt(g);
		
	}
	
	public void drawIt(Graphics g)
	{
		if(VoidLauncher.instance != null && VoidLauncher.instance.homePane.isVisible() && VoidLauncher.instance.rdbtnHome.isSelected()){
			g.setColor(getBackground());
			g.fillRect(0, 0, (int) this.getSize().getWidth(), (int) this.getSize().getHeight());
		
			Graphics2D g2d = (Graphics2D) g;
			int x = 0;
			int y = 0;
			int w = (int) this.getSize().getWidth(), h = (int) this.getSize().getHeight();
			
			int mX = 0, mY = 0;

			g2d.translate(mX, mY);
			
			// mouseover runs from 0 to 200, so the ratio runs from 0 to 1; mouseover 50 gives
			// sqrt(0.25) = 0.5, which lifts the caption bar 25 px.
			double labelRatio = mouseover == 0 ? 0 : Math.sqrt(mouseover / 200d);
			
			// Below 500 remaining ticks the fade starts: sleepCount 125 gives trans sqrt(0.25) =
			// 0.5, and trans reaches 0 when the countdown ends.
			if(sleepCount < 500){
				float trans = (float) Math.sqrt((sleepCount)/500f);
				
				// A copy of the graphics is used so the composite and translations are dropped by
				// dispose at the end.
				Graphics2D g2 = (Graphics2D) g2d.create();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, trans));
				g2.drawImage(img, x, y, w, h, this);
				
				NewsElement element = imgElements.get(curImgIndex);

				// The bar is drawn at y = h, at the panel's bottom edge, so it shows only once the
				// hover shifts it up, by up to 50 px.
				g2.translate(0, labelRatio * -50);
				
				Color c = new Color(20,62,90,200);
				g2.setColor(c);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1f));
				g2.fillRect(x, h, 720, 100);
				
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, trans));
				
				g2.setFont(getFont().deriveFont(10f));
				g2.setColor(Color.lightGray);
				g2.drawString(element.modpack.get("title").toString(), x + 15, y + h + 15);
				
				g2.setFont(getFont().deriveFont(18f));
				g2.setColor(Color.white);
				g2.drawString(element.title, x + 15, y + h + 40);	
				
				g2.translate(0, labelRatio * 50);
				
				for(int i = 0; i < imgElements.size(); i++){
					if(curImgIndex == i){
						g2.setColor(Color.white);
					}else if(cbElements.get(i).isCursorSet()){
						g2.setColor(new Color(95,95,95));
					}else{
						g2.setColor(new Color(80,80,80));
					}
					// The x works out to 672 + i * 12; for i = 2 that is 696, the same spot
					// setImgFiles gives radio button 2, so each dot is drawn under its button.
					g2.fillOval(x + 672 + (imgElements.size()*12) - (imgElements.size()-i)*12, y + 5, 10, 10);
					g2.setColor(new Color(40,40,40));
					g2.drawOval(x + 672 + (imgElements.size()*12) - (imgElements.size()-i)*12, y + 5, 10, 10);
				}
				if(next != null){
					// This local shadows the field and holds the index of the incoming image, so
					// its caption and white dot fade in at 1 - trans.
					int curImgIndex = imgFiles.indexOf(next);
					element = imgElements.get(curImgIndex);
					
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1 - trans));
					g2.drawImage(next, x, y, w, h, this);

					g2.translate(0, labelRatio * -50);
					
					g2.setColor(c);
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1f));
					g2.fillRect(x, h, 720, 100);
					
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1 - trans));
					
					g2.setFont(getFont().deriveFont(10f));
					g2.setColor(Color.lightGray);
					g2.drawString(element.modpack.get("title").toString(), x + 15, y + h + 15);
					
					g2.setFont(getFont().deriveFont(18f));
					g2.setColor(Color.white);
					g2.drawString(element.title, x + 15, y + h + 40);	
					
					g2.translate(0, labelRatio * 50);
					
					for(int i = 0; i < imgElements.size(); i++){
						if(curImgIndex == i){
							g2.setColor(Color.white);
						}else if(cbElements.get(i).isCursorSet()){
							g2.setColor(new Color(95,95,95));
						}else{
							g2.setColor(new Color(80,80,80));
						}
						g2.fillOval(x + 672 + (imgElements.size()*12) - (imgElements.size()-i)*12, y + 5, 10, 10);
						g2.setColor(new Color(40,40,40));
						g2.drawOval(x + 672 + (imgElements.size()*12) - (imgElements.size()-i)*12, y + 5, 10, 10);
					}
				}
				
				g2.dispose();
			}else{
				// With 500 or more ticks left, only the current image and caption are drawn, at
				// full opacity.
				NewsElement element = imgElements.get(curImgIndex);
				g2d.drawImage(img, x, y, w, h, this);
				
				g2d.translate(0, labelRatio * -50);
				
				Color c = new Color(20,62,90,200);
				g2d.setColor(c);
				g2d.fillRect(x, h, 720, 100);
				
				g2d.setFont(getFont().deriveFont(10f));
				g2d.setColor(Color.lightGray);
				g2d.drawString(element.modpack.get("title").toString(), x + 15, y + h + 15);
				
				g2d.setFont(getFont().deriveFont(18f));
				g2d.setColor(Color.white);
				g2d.drawString(element.title, x + 15, y + h + 40);	
				
				g2d.translate(0, labelRatio * 50);
				
				for(int i = 0; i < imgElements.size(); i++){
					if(curImgIndex == i){
						g2d.setColor(Color.white);
					}else if(cbElements.get(i).isCursorSet()){
						g2d.setColor(new Color(95,95,95));
					}else{
						g2d.setColor(new Color(80,80,80));
					}
					g2d.fillOval(x + 672 + (imgElements.size()*12) - (imgElements.size()-i)*12, y + 5, 10, 10);
					g2d.setColor(new Color(40,40,40));
					g2d.drawOval(x + 672 + (imgElements.size()*12) - (imgElements.size()-i)*12, y + 5, 10, 10);
				}
			}
		}
	}
	
	public void moveFirst(){
		try{
			if(imgFiles.isEmpty()) return;
			curImgIndex = 0;
			file = imgFiles.get(curImgIndex);
			// next wraps to the first image after the last one.
			if(curImgIndex + 1 < imgFiles.size()){
				next = imgFiles.get(curImgIndex + 1);
			}else{
				next = imgFiles.get(0);
			}

			// About 5 s, since the slider takes one tick per millisecond. Any Throwable here is
			// swallowed, leaving the fields as set so far.
			sleepCount = 5000;
			VoidLauncher.instance.repaint(50);
		}catch(Throwable e){ }
	}
	
	public void moveNext(){
		try{
			// Stops at the last image; wrapping back to the start is done by moveFirst.
			if(imgFiles.isEmpty() || curImgIndex >= imgFiles.size()-1) return;
			curImgIndex++;

			file = imgFiles.get(curImgIndex);
			if(curImgIndex + 1 < imgFiles.size()){
				next = imgFiles.get(curImgIndex + 1);
			}else{
				next = imgFiles.get(0);
			}
			sleepCount = 5000;
			VoidLauncher.instance.repaint(50);
		}catch(Throwable e){}
	}
	
	public void moveTo(int pos){
		try{
			if(imgFiles.isEmpty()) return;
			// pos is 1-based and clamped: pos 1 gives index 0, pos 0 also gives 0, and pos 10 with
			// three images gives 2.
			curImgIndex = Math.max(Math.min(pos-1, imgFiles.size()-1),0);
			
			file = imgFiles.get(curImgIndex);
			if(curImgIndex + 1 < imgFiles.size()){
				next = imgFiles.get(curImgIndex + 1);
			}else{
				next = imgFiles.get(0);
			}
			sleepCount = 20000;
			VoidLauncher.instance.repaint(10);
		}catch(Throwable e){ }
	}
	
	public class ImageSlider extends Thread{
		boolean started = true;
		List<Image> map;
		ImageSlider(){
			map = getImgFiles();
		}
		public void run() {
			try {
    			// Each pass is one full cycle. With three images the for loop shows 0, moves to 1,
    			// then to 2; at the last image moveNext returns early with sleepCount at 0. The
    			// trailing wait is then skipped and moveFirst returns to 0.
    			while(started){
    				if(started){
    					if(VoidLauncher.instance != null && VoidLauncher.instance.getState() == Frame.NORMAL && VoidLauncher.instance.homePane.isVisible() && VoidLauncher.instance.rdbtnHome.isSelected()){
    						// The hover ramp moves one step per pass and repaints every tenth
    						// step.
    						if(isMouseOver && mouseover < 200){
    							mouseover++;
    							if(mouseover % 10 == 0){
    								VoidLauncher.instance.repaint(10);
    							}
    						}else if(!isMouseOver && mouseover > 0){
    							mouseover--;
    							if(mouseover % 10 == 0){
    								VoidLauncher.instance.repaint(10);
    							}
    						}
    						for(int i = 0; i < map.size(); i++){
    							while(started && sleepCount > 0){
	    							Thread.sleep(1);
	    							sleepCount--;
	    							// During the last 500 ticks a repaint is requested every 10
	    							// ticks to animate the cross-fade.
	    							if(sleepCount < 500 && sleepCount % 10 == 0) VoidLauncher.instance.repaint(10);
	    							
	    							if(isMouseOver  && mouseover < 200){
	    								mouseover++;
	    								if(mouseover % 10 == 0){
	    									VoidLauncher.instance.repaint(10);
	    								}
	    							}else if(!isMouseOver && mouseover > 0){
	    								mouseover--;
	    								if(mouseover % 10 == 0){
	    									VoidLauncher.instance.repaint(10);
	    								}
	    							}
	    						}
    							if(started){
    								moveNext();
    							}
    						}
	    					while(started && sleepCount > 0){
    							Thread.sleep(1);
    							sleepCount--;
    							if(sleepCount < 500 && sleepCount % 10 == 0) VoidLauncher.instance.repaint(10);
    							
    							if(isMouseOver && mouseover < 200){
    								mouseover++;
    								if(mouseover % 10 == 0){
    									VoidLauncher.instance.repaint(10);
    								}
    							}else if(!isMouseOver && mouseover > 0){
    								mouseover--;
    								if(mouseover % 10 == 0){
    									VoidLauncher.instance.repaint(10);
    								}
    							}
    						}
	    					if(started){
	    						moveFirst();
	    					}else{
	    						// When stopped, the countdown is reset so a later slider starts
	    						// with a full interval.
	    						sleepCount = 5000;
	    					}
    					}else{
    						Thread.sleep(1);
    					}
    				}else{
    					Thread.sleep(100);
    				}
    			}
			} catch (InterruptedException e) {
			}
			// Only the current slider clears the static field, so a replaced thread that finishes
			// later does not clear its successor.
			if(this == slider){
				slider = null;
			}
		}
		public void stopShow(){
			started = false;
		}
	}
	
	public void setImgFiles(List<Image> list, List<NewsElement> imgElements){
		// Drops the old radio buttons so each image has exactly one.
		removeAll();
		cbElements.clear();
		if(img == null){
			img = list.get(0);
		}
		rect = new Rectangle(0,0,700,img.getHeight(this));
		imgFiles = list;
		this.imgElements = imgElements;
		
		// The group makes the dots' radio buttons mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		
		for(int i = 0; i < list.size(); i++){
			if(list.get(i) != null){
				// Entries are rescaled in place to the panel size. A null entry stays null but
				// still gets its radio button, so the buttons match the elements.
				list.set(i,NewsItemPanel.rescaleImage(list.get(i), getWidth(), getHeight(), this));
			}
			final JRadioButton rb = new JRadioButton();
			rb.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseExited(MouseEvent e) {
					JRadioButton rb = (JRadioButton) e.getComponent();
					rb.setCursor(null);
					ImageShow.this.repaint(10);
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					JRadioButton rb = (JRadioButton) e.getComponent();
					rb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					ImageShow.this.repaint(10);
				}
				@Override
				public void mouseClicked(MouseEvent e) {
					if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1){
						// The button's list index plus one, matching moveTo's 1-based position.
						ImageShow.this.moveTo(cbElements.indexOf(e.getComponent()) + 1);
					}
				}
			});
			rb.setOpaque(false);
			
			add(rb);
			cbElements.add(rb);
			// Same position as the painted dot: 672 + i * 12, 5 px from the top.
			rb.setBounds(672 + (imgFiles.size()*12) - (imgFiles.size()-i)*12, 5, 10, 10);
			rb.setContentAreaFilled(false);
			bg.add(rb);
		}
		
		// startShow runs after imgFiles is replaced, so a new slider reads the new list; moveFirst
		// then shows image 0 for a full interval.
		startShow();
		moveFirst();
	}

	public List<Image> getImgFiles(){
		return imgFiles;
	}
	
	/**
	 * Milliseconds left on the current image, counted down by the slider thread; 5000 is one
	 * normal interval.
	 */
	int sleepCount = 5000;
	Image next;

	/**
	 * Hover ramp from 0 to 200, moved one step per tick toward the value isMouseOver calls for.
	 */
	int mouseover = 0;
	boolean isMouseOver = false;
}
