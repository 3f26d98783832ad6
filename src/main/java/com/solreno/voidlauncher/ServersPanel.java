/*
 * Shows a scrollable list of server entries grouped by flag, with a combo box choosing the group.
 * The constructor first lays out any server map cached in preferences, then fetches an
 * LZMA-compressed XML map in the background, rebuilds from it and caches it again. processServers
 * walks that nested map into the mappings field, one server list per flag, and fills a fresh combo
 * model with display names. build then fills the panel with the list for the selected name. The
 * painting overrides send calls made off VoidLauncher.renderThread onto JavaSwingRunLaterQueue, so
 * painting happens on that thread.
 */
package com.solreno.voidlauncher;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import lzma.sdk.lzma.Decoder;
import lzma.streams.LzmaInputStream;

public class ServersPanel extends JLayeredPane {

	
	/**
	 * Raw nested map from the downloaded or cached XML; processServers reads it, and the
	 * background fetch replaces it.
	 */
	Map XMLToMapping;
	/**
	 * Flag key to its servers; a server with several flags sits in several lists. processServers
	 * clears and refills it, and build reads it.
	 */
	HashMap<String, List<Server>> mappings = new HashMap();
	
	/**
	 * Flag keys and their display names. processServers maps a flag to its name for the combo box,
	 * and build passes the selected name to the same get to recover the flag key.
	 */
	HashMap<String, String> FRIENDLYMAPPINGS = new TwoWayHashMap();
	
	JScrollPane scrollPane;
	
	JPanel panel;
	/**
	 * Off the render thread the call is queued and replayed there; the queued task records its
	 * thread as VoidLauncher.renderThread, so the replay takes the else branch. The delay shrinks
	 * by the time spent waiting, never below zero: asked for 100 ms and run 30 ms later, it
	 * repaints with 70.
	 */
	@Override
	public void repaint(long time, final int x, final int y, final int width, final int height) {
		if(Thread.currentThread() != VoidLauncher.renderThread){
			final long originalTime = System.currentTimeMillis();
			JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
				public void run() {
					VoidLauncher.renderThread = Thread.currentThread();
					ServersPanel.this.repaint(Math.max(0, time-(System.currentTimeMillis()-originalTime)),x,y,width,height);
				}});
		}else{
			super.repaint(time, x, y, width, height);
		}
	}
	
	/**
	 * Same rerouting as repaint: a paint called off the render thread is rerun on the queue with
	 * the same Graphics, after that thread is marked as the render thread.
	 */
	@Override
	public void paint(final Graphics g) {
		if(Thread.currentThread() != VoidLauncher.renderThread){
			JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
				public void run() {
					VoidLauncher.renderThread = Thread.currentThread();
					ServersPanel.this.paint(g);
				}});
		}else{
			super.paint(g);
		}
	}
	
	@Override
	public void paintImmediately(final int x, final int y, final int w, final int h) {
		// The same rerouting as repaint, without a delay to adjust.
		if(Thread.currentThread() != VoidLauncher.renderThread){
			JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
				public void run() {
					VoidLauncher.renderThread = Thread.currentThread();
					ServersPanel.this.paintImmediately(x,y,w,h);
				}});
		}else{
			super.paintImmediately(x, y, w, h);
		}
	}
	
	/**
	 * Builds the widgets, shows cached servers if there are any, then starts the download. Order
	 * matters: comboBox must exist before processServers or build runs below.
	 */
	public ServersPanel() {
		FRIENDLYMAPPINGS.put("OFFICIAL", "Official Modpack Servers");
		FRIENDLYMAPPINGS.put("VANILLA", "Official Vanilla Servers");
		FRIENDLYMAPPINGS.put("WIP", "WIP Servers");
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setOpaque(false);
		scrollPane = new JScrollPane();
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setBackground(new Color(49,63,75));
		scrollPane.getVerticalScrollBar().setUI(new CustomJScrollBar());
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(8);
		panel = new JPanel();
		panel.setBorder(new EmptyBorder(0, 0, 0, 0));
		panel.setOpaque(true);
		panel.setBackground(new Color(52,66,73,255));
		// Only a SELECTED event rebuilds; the DESELECTED event for the previous item is ignored,
		// so one change triggers one build.
		comboBox = new JComboBox();
		comboBox.addItemListener(
		new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED){
				build();
			}
		}});
		scrollPane.setViewportView(panel);
		scrollPane.setOpaque(false);
		scrollPane.setBackground(new Color(0, 0, 0, 0));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		try {
			try{
				// A missing or unreadable cache leaves null here; any error is swallowed so the
				// panel still opens.
				XMLToMapping = VoidConfig.prefs.getMap("ServersMap", null);
			}catch(Exception e){
			}
			if(XMLToMapping != null){
				processServers();
			}else{
				// With no cache the combo box is empty, so build throws on the null selection and
				// its catch absorbs it. The panel stays empty until the download arrives.
				build();
			}
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		CustomJLabel lblBackground = new CustomJLabel("");
		lblBackground.setBorder(new EmptyBorder(0, 0, 0, 0));
		lblBackground.setVerticalAlignment(SwingConstants.TOP);
		lblBackground.setHorizontalAlignment(SwingConstants.TRAILING);
		lblBackground.setIcon(new ImageIcon(ServersPanel.class.getResource("/resources/homebackground.png")));
		GroupLayout gl_layeredPane = new GroupLayout(layeredPane);
		// The combo box sits at the right edge: a 516 gap plus its 184 width fill the 700-wide
		// background.
		gl_layeredPane.setHorizontalGroup(
			gl_layeredPane.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_layeredPane.createSequentialGroup()
					.addGap(516)
					.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, 184, GroupLayout.PREFERRED_SIZE))
				.addComponent(lblBackground, GroupLayout.PREFERRED_SIZE, 700, Short.MAX_VALUE)
		);
		gl_layeredPane.setVerticalGroup(
			gl_layeredPane.createParallelGroup(Alignment.LEADING)
				.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
				.addComponent(lblBackground, GroupLayout.PREFERRED_SIZE, 434, Short.MAX_VALUE)
		);
		layeredPane.setLayout(gl_layeredPane);
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
				.addComponent(layeredPane)
		);
		// The list starts 31 pixels down, just below the 29-pixel combo box, and 31 + 403 matches
		// the 434-pixel background height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(31)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE))
				.addComponent(layeredPane)
		);
		setLayout(groupLayout);
		// Runs on the shared executor so the download does not block the constructor; any failure
		// is printed and the cached list stays shown.
		VoidLauncher.shared.execute(new Runnable() {
			public void run() {
				try{
					URL url = new URL("https://downloads.launcher.example/Servers/voidlauncher.xml.lzma");
					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				    urlConn.setInstanceFollowRedirects(true);
				    InputStream is = new LzmaInputStream(urlConn.getInputStream(), new Decoder());
					XStream xStream = new XStream();
					// The deserializer first denies every type, then admits null, primitives,
					// String and any Map or Collection, the types the nested server map is built
					// from.
					xStream.addPermission(NoTypePermission.NONE);
					xStream.addPermission(NullPermission.NULL);
					xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
					xStream.allowTypes(new Class[]{String.class});
					xStream.allowTypeHierarchy(Map.class);
					xStream.allowTypeHierarchy(Collection.class);
					XMLToMapping =(Map) xStream.fromXML(is);
					is.close();
					// processServers touches Swing state, so it runs on the queue; the new map is
					// then written to preferences for the next start.
					JavaSwingRunLaterQueue.runLaterSync(new Runnable(){
						public void run(){
							processServers();
						}
					});
					VoidConfig.prefs.putMap("ServersMap", XMLToMapping);
					VoidConfig.prefs.flush();
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		});
		
	}
	/**
	 * Expects top-level values to be maps holding a "Servers" map, whose values are maps of server
	 * maps, each with URL and Description entries. Non-map values at any level are skipped. An
	 * exception anywhere ends the walk early and keeps what was gathered; the new model is
	 * installed either way.
	 */
	public void processServers(){
		mappings.clear();
		final DefaultComboBoxModel cbm = new DefaultComboBoxModel();
		HashSet<String> flagSet = new HashSet<String>();
		try{
		for (Entry entry1 : (Set<Entry>)XMLToMapping.entrySet()) {
            if (entry1.getValue() instanceof Map) {
                Map map = (Map)entry1.getValue();
                Map map1 = (Map)map.get("Servers");
                for (Entry entry2 : (Set<Entry>) map1.entrySet()) {
    	            if (entry2.getValue() instanceof Map) {
    	                Map map2 = (Map)entry2.getValue();
    	                for (Entry entry3 : (Set<Entry>) map2.entrySet()) {
    	    	            if (entry3.getValue() instanceof Map) {
    	    	                Map map3 = (Map)entry3.getValue();
    	    	                URL url = null;
    	    	                String cleaned = "";
    	    	                try{
    	    	                	// Backslashes become slashes and spaces become %20 so the path
    	    	                	// fits in a URL; if URL is absent the path stays empty.
    	    	                	cleaned = map3.get("URL").toString().replace("\\", "/").replace(" ","%20");
    	    	                }catch(Throwable e){
    	    	                }
    	    	                // The image sits in the same folder as the download: "Packs\My
    	    	                // Pack\pack.zip" becomes "Packs/My%20Pack/pack.zip", and the image
    	    	                // path ends in "Packs/My%20Pack/Image.png". A path with no slash
    	    	                // gives Image.png at the base.
    	    	                String image = "https://downloads.launcher.example/Servers/"+cleaned.substring(0,cleaned.lastIndexOf("/")+1)+"Image.png";
    	    	                try {
    	    					url = new URL("https://downloads.launcher.example/Servers/"+cleaned);
    	    				} catch (MalformedURLException e) {
    	    					e.printStackTrace();
    	    				}
    	    	                String descComp = map3.get("Description").toString();
    		    				String name = null;
    		    				String ip = null;
    		    				String id = null;
    		    				String description = null;
    		    				Set<String> flags = new HashSet<String>();
    		    				
    		    				// Each "key:value" line splits at its first colon only, so a value may
    		    				// hold colons, as an address with its port does.
    		    				String[] parts = descComp.replaceAll("(^|%n)([^:%]*):", "$1$2%n").split(Pattern.quote("%n"));
    		    				for(int i = 0; i < parts.length; i+=2){
    		    					if(parts[i].trim().equalsIgnoreCase("name")){
    		    						// The name gets a leading space and the IP a label, both
    		    						// shaped for display.
    		    						name = " "+parts[i+1].trim();
    		    					}else if(parts[i].trim().equalsIgnoreCase("ip")){
    		    						ip = "  IP: "+parts[i+1].trim();
    		    					}else if(parts[i].trim().equalsIgnoreCase("description")){
    		    						description = parts[i+1].trim();
    		    					}else if(parts[i].trim().equalsIgnoreCase("id")){
    		    						id = parts[i+1].trim();
    		    					}else if(parts[i].trim().equalsIgnoreCase("flags")){
    		    						// Flags are a comma list with any spacing around the
    		    						// commas, such as "WIP , VANILLA".
    		    						flags.addAll(Arrays.asList(parts[i+1].trim().split("\\s*,\\s*")));
    		    					}else if(parts[i].trim().equalsIgnoreCase("nodownload") && parts[i+1].toLowerCase().contains("true")){
    		    						url = null;
    		    					}
    		    				}
    		    				// Without an id, the display name, leading space included, is used
    		    				// to look up the mod pack.
    		    				if(id == null){
    		    					id = name;
    		    				}
    		    				ModPack mp = null;
    		    				try{
    		    					// A failed lookup leaves mp null, and the server is still
    		    					// listed.
    		    					mp = VoidLauncher.instance.findModpack(id);
    		    				}catch(Throwable e){
    		    				}
    		    				if(ip == null){
    		    					ip = "  IP: None";
    		    				}
    		    				if(description == null && mp != null){
    		    					description = mp.ModPackDescription;
    		    				}
    		    				// Servers with no flags fall under OFFICIAL.
    		    				if(flags.isEmpty()){
    		    					flags.add("OFFICIAL");
    		    				}
    		    				// The one server is listed in the group of each of its flags.
    		    				Server server = new Server(name,ip,description,image,url,null,mp);
    		    				for(String flag : flags){
    		    					if(!mappings.containsKey(flag)){
    		    						mappings.put(flag, new ArrayList<Server>());
    		    					}
    		    					mappings.get(flag).add(server);
    		    					
    		    					// flagSet puts each display name into the model once, in the
    		    					// order the names are first met.
    		    					if(flagSet.add(FRIENDLYMAPPINGS.get(flag))){
    		    						cbm.addElement(FRIENDLYMAPPINGS.get(flag));
    		    					}
    		    				}
    	    	            }
    	    	        }
    	                
    	            }
    	        }
        }
            
}
		}catch(Throwable e){
		}
		// The model is swapped on the queue, and build() runs there after it: setModel fires no
		// selection event.
		JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
			public void run() {
				comboBox.setModel(cbm);
				build();
			}});
	}
	
	boolean skip = false;
	
	public void build(){
		try{
			// The selected display name maps back to a flag key. A null selection throws here,
			// before removeAll, so the panel keeps its contents.
			List<Server> servers = mappings.get(FRIENDLYMAPPINGS.get(comboBox.getSelectedItem().toString()));
			panel.removeAll();
		// When the selection has no list, ten placeholder entries fill the panel.
		if(servers == null){
			for(int i = 0; i < 10; i++){
				panel.add(new ServerEntry());
			}
		}else{
			
			for(int i = 0; i < servers.size(); i++){
				ServerEntry se = new ServerEntry(servers.get(i));
				// Each server keeps a link to the entry now showing it.
				servers.get(i).serverEntry = se;
				panel.add(se);
			}
		}
		// A newly chosen group always opens scrolled to the top.
		scrollPane.getVerticalScrollBar().setValue(0);
		}catch(Throwable ex){
		}
	}
	private JComboBox comboBox;
}
