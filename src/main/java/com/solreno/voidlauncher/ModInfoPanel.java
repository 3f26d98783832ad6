/*
 * Shows the individual mods available for each Minecraft version as a checkbox list, ties their
 * ticks together through required and incompatible mods, and installs and launches the ticked set.
 * At construction a background task loads the mod catalogue, first from the cached "ModsMap"
 * preference and then from an LZMA-compressed XML download, and calls processModpacks to rebuild
 * the version combo box and the mod list. The selected, manuallySelected, forced and disabled sets
 * are shared by the selection model, the cell renderer and update(), which recomputes them. Ticks
 * are saved to VoidConfig.prefs and restored when the lists are rebuilt. play() hands a worker to
 * VoidLauncher.shared that downloads, MD5-checks and installs the base package, the mods, the
 * libraries and the natives, then logs in and starts the game.
 */
package com.solreno.voidlauncher;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLEditorKit;

import lzma.sdk.lzma.Decoder;
import lzma.streams.LzmaInputStream;

/**
 * Instance state is changed both from Swing callbacks and from the play worker thread, and
 * painting is rerouted onto VoidLauncher.renderThread by the overrides below.
 */
@SuppressWarnings({ "unchecked", "serial", "rawtypes" })
public class ModInfoPanel extends JLayeredPane
{
	private JTextField txtSearch;
	private JComboBox cbMinecraftVersion;

	// Raw nested catalogue: version key, then a map holding "URL", "MD5" and group entries, then
	// maps of maps from mod name to a map with "Description", "MD5" and "URL"; static, so all
	// instances share it.
	private static Map XMLToMapping;
	// Version string (catalogue key minus its first character) to the filtered, sorted mods of
	// that version; cleared and refilled by every processModpacks call.
	static Map<String, List<Mod>> modMappings = new HashMap<String, List<Mod>>();
	// Public because saveSelectedMods reads it through VoidLauncher.instance.mip rather than
	// through this.
	public JList list;
	private JTextPane txtDescription;
	@Override
	public void repaint(final long time, final int x, final int y, final int width, final int height)
	{
		// Calls from any other thread are replayed synchronously on the render queue; the runnable
		// first records its own thread as renderThread, so the nested call takes the super branch
		// instead of queueing again.
		if(Thread.currentThread() != VoidLauncher.renderThread)
		{
			final long originalTime = System.currentTimeMillis();
			JavaSwingRunLaterQueue.runLaterSync(new Runnable()
			{
				@Override
				public void run()
				{
					VoidLauncher.renderThread = Thread.currentThread();
					// The delay is cut by the time spent waiting in the queue and clamped at zero:
					// a 100 ms request that waits 30 ms is replayed with 70 ms.
					ModInfoPanel.this.repaint(Math.max(0,  time - (System.currentTimeMillis() - originalTime)), x, y, width, height);
				}
			});
		}
		else 
		{
			super.repaint(time, x, y, width, height);
		}
	}
	
	@Override
	public void paint(final Graphics g)
	{
		// Same rerouting as repaint: off-thread paints are replayed on the render queue with the
		// same Graphics object.
		if(Thread.currentThread() != VoidLauncher.renderThread)
		{
			JavaSwingRunLaterQueue.runLaterSync(new Runnable()
			{
				@Override
				public void run()
				{
					VoidLauncher.renderThread = Thread.currentThread();
					ModInfoPanel.this.paint(g);
				}
			});
		}
		else
		{
			super.paint(g);
		}
	}
	
	@Override
	public void paintImmediately(final int x, final int y, final int w, final int h)
	{
		// Same rerouting as repaint, with the region passed through unchanged.
		if(Thread.currentThread() != VoidLauncher.renderThread)
		{
			JavaSwingRunLaterQueue.runLaterSync(new Runnable()
			{
				@Override
				public void run()
				{
					VoidLauncher.renderThread = Thread.currentThread();
					ModInfoPanel.this.paintImmediately(x, y, w, h);
				}
			});
		}
		else 
		{
			super.paintImmediately(x, y, w, h);
		}
	}
	
	// Writes one pair of boolean preferences per mod in the list model, keyed the same way
	// processModpacks reads them back, so both key builders must stay identical.
	public void saveSelectedMods()
	{
		try
		{
			if(VoidLauncher.instance.mip.list.getModel() != null)
			{
				for(Object obj : ((DefaultListModel) VoidLauncher.instance.mip.list.getModel()).toArray())
				{
					// The key is the version from "v1." onward plus ".Mods." plus the mod's text:
					// "MC v1.7.10" with mod "Foo" gives "v1.7.10.Mods.Foo". A version without
					// "v1." makes indexOf return -1 and substring throw, which the empty catch
					// turns into silently skipping the rest of the list.
					String str = ((Mod)obj).version.substring(((Mod)obj).version.indexOf("v1.")) + ".Mods." + obj.toString();
					if(str.length() > 32)
					{
						// Keys over 32 characters are cut to their first 31, so two mods sharing a
						// long prefix share one key.
						str = str.substring(0, 31);
					}
					VoidConfig.prefs.putBoolean(str, selected.contains(obj));
					// The manual flag is stored true only when the mod is also ticked, so a
					// restored manual mark never applies to an unticked mod.
					VoidConfig.prefs.putBoolean(str + ".ManuallySelected", selected.contains(obj) && manuallySelected.contains(obj));
				}
			}
		}
		catch(Throwable ex)
		{
			
		}
	}

	// Renders the focused mod, or the first row when nothing is focused, as HTML in
	// txtDescription. The skip flag suppresses one refresh, and refreshes are also skipped while
	// the list is adjusting.
	public void updateFields()
	{
		if(!skip &&!list.getValueIsAdjusting())
		{
			Mod m = focused;
			if(m == null)
			{
				try
				{
					// An empty DefaultListModel throws on getElementAt(0), which the catch turns
					// into a return; these early returns leave skip as it was.
					if(list.getModel() != null && list.getModel().getElementAt(0) != null)
					{
						m = (Mod) list.getModel().getElementAt(0);
					}
					else
					{
						return;
					}
				}
				catch(Throwable ex)
				{
					return;
				}
			}
			// Formatting codes are removed from the Mod object itself, so the cleaned text is what
			// later filters and updates see.
			for(String str : cleanup)
			{
				m.description = m.description.replace(str, "");
			}
			// Description lines are separated by a literal "%n" and tagged by keyword; a line
			// containing several tags sets each of them. "Name: Foo%nAuthor: X" yields name "Foo"
			// and author "X".
			String[] split = m.description.split(Pattern.quote("%n"));
			String desc = "";
			String author = "";
			String website = "";
			String name = "";
			for(String str : split)
			{
				if(str.contains("Author:"))
				{
					author = str.replace("Author:", "").trim();
				}
				if(str.contains("Website:"))
				{
					website = str.replace("Website:", "").replace("https-", "https:").replace("http-", "http:").trim();
					website = website.replace("http-", "http:").replace("https-", "https:");
				}
				if(str.contains("Description:"))
				{
					desc = str.replace("Description:", "").trim();
				}
				if(str.contains("Name:"))
				{
					name = str.replace("Name:", "").trim();
				}
			}
			// List.toString gives "[A, B]"; stripping the brackets leaves "A, B", and an empty
			// list ("[]") becomes "" and is then shown as "None".
			String reqMods = m.required.toString().replace("[", "").replace("]", "").trim();
			if(reqMods.isEmpty())
			{
				reqMods = "None";
			}
			String incMods = m.incompatible.toString().replace("[", "").replace("]", "").trim();
			if(incMods.isEmpty())
			{
				incMods = "None";
			}
			desc = "<html><body><nav>" +
					"<h1>" + name + "</h1>" +
					"<h2>" + desc + "</h2>" +
					"<ul>" +
					"<li>Required Mods: " + reqMods + "</li>" +
					"<li>Incompatible Mods: " + incMods + "</li>" +
					"<li>Author: " + author + "</li>" +
					"<li>Website: <a href=\"" + website + "\"><font color=\"#3ba8f0\">" + website + "</font></a></li>" +
					"<ul>" +
					"</nav></body></html>";
			txtDescription.setText(desc);
		}
		// Reset on every call, whether or not the fields were refreshed, so setting skip swallows
		// exactly one refresh.
		skip = false;
	}

	boolean skip = false;
	// Set whenever a file was freshly downloaded or a mod must be installed; the install steps
	// then extract or copy into the working directory and clear it.
	boolean reinstall = false;
	// Set by the Reinstall button; makes the worker wipe the working directory and run every
	// install step, and is cleared just before launch.
	boolean reinstallAll = false;
	// Formatting codes removed from descriptions; filled in the constructor.
	List<String> cleanup = new ArrayList<String>();
	// One digest shared by getMD5 and download; created by the play worker and reset before each
	// use.
	MessageDigest md5;
	// Buffer shared by download and getMD5, both of which run only on the play worker.
	byte[] bbuffer = new byte[4095];
	// While true, the selection model changes `selected` directly and the selection listener
	// returns early, so programmatic selection changes neither toggle ticks nor save them.
	boolean force = false;
	public ModInfoPanel()
	{
		// Adds 34 codes: for each hex digit 0 to f a "§" code and a ':' plus fixed-character code,
		// then the two bare forms. The bare forms go last because updateFields removes codes in
		// list order; removing a bare "§" first would leave the digit of "§a" behind.
		for(int i = 0; i < 16; i++)
		{
			cleanup.add("§" + Integer.toHexString(i));
			cleanup.add(String.valueOf(':') + String.valueOf((char) 65533) + Integer.toHexString(i));
		}
		cleanup.add("§");
		cleanup.add(String.valueOf(':') + String.valueOf((char) 65533));
		setOpaque(false);
		setBackground(new Color(0, 0, 0, 0));

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Only a right-button release opens the popup menu, at the click position.
				if(e.getButton() == MouseEvent.BUTTON3)
				{
					popupMenu.show(ModInfoPanel.this, e.getX(), e.getY());
				}
			}
		});

		btnSearch = new JButton("");
		ActionListener searchButtonActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Runs the search only for a plain click or a programmatic one; a click with a
				// modifier key held is ignored.
				if(e.getModifiers() == InputEvent.BUTTON1_MASK || e.getModifiers() == 0)
				{
					ModInfoPanel.this.processModpacks(txtSearch.getText());
				}
			}
		};
		btnSearch.addActionListener(searchButtonActionListener);
		btnSearch.setMargin(new Insets(0, 0, 0, 0));
		btnSearch.setHorizontalTextPosition(SwingConstants.CENTER);
		btnSearch.setVerticalTextPosition(SwingConstants.CENTER);
		btnSearch.setAlignmentX(Component.RIGHT_ALIGNMENT);
		btnSearch.setOpaque(false);
		btnSearch.setBorder(new EmptyBorder(0, 0, 0, 0));
		btnSearch.setContentAreaFilled(false);
		btnSearch.setRolloverIcon(new ImageIcon(ModInfoPanel.class.getResource("/resources/searchover.png")));
		btnSearch.setIcon(new ImageIcon(ModInfoPanel.class.getResource("/resources/search.png")));

		txtSearch = new JTextField();
		txtSearch.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				// "Search..." is a placeholder kept in the field itself; processModpacks treats it
				// like an empty filter.
				if(txtSearch.getText().equals("Search..."))
				{
					txtSearch.setText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if(txtSearch.getText().equals(""))
				{
					txtSearch.setText("Search...");
				}
			}
		});
		txtSearch.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				super.keyReleased(e);
				// Each key release rebuilds every model and clears the current ticks, which are
				// then restored from preferences.
				ModInfoPanel.this.processModpacks(txtSearch.getText());
			}
		});
		txtSearch.setOpaque(false);
		txtSearch.setText("Search...");
		txtSearch.setColumns(10);

		CustomJLabel lblIndividualMods = new CustomJLabel("Individual Mods");
		lblIndividualMods.setForeground(Color.WHITE);
		lblIndividualMods.setFont(lblIndividualMods.getFont().deriveFont(24F));

		cbMinecraftVersion = new JComboBox();

		// Switching versions replaces the list model with that version's mods and stores the index
		// that processModpacks restores on the next rebuild; force is set around the swap so the
		// new model's selection events are not treated as user ticks.
		cbMinecraftVersion.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				force = true;
				final DefaultListModel dlm = new DefaultListModel();
				for(Mod mod : modMappings.get(cbMinecraftVersion.getSelectedItem().toString()))
				{
					dlm.addElement(mod);
				}
				VoidConfig.prefs.putInt("Mods.LastMinecraftVersion", cbMinecraftVersion.getSelectedIndex());
				JavaSwingRunLaterQueue.runLaterSync(new Runnable()
				{
					@Override
					public void run()
					{
						list.setModel(dlm);
					}
				});
				force = false;
			}
		});
		cbMinecraftVersion.setOpaque(false);

		JButton btnReinstall = new JButton("Reinstall");
		btnReinstall.setOpaque(false);
		btnReinstall.setIconTextGap(0);
		btnReinstall.setHorizontalTextPosition(SwingConstants.CENTER);
		btnReinstall.setForeground(Color.WHITE);
		btnReinstall.setFont(btnReinstall.getFont().deriveFont(18.0f));
		btnReinstall.setAlignmentY(Component.TOP_ALIGNMENT);
		btnReinstall.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Reinstalls only after a Yes answer; reinstallAll makes play delete the working
				// directory first.
				if(JOptionPane.showConfirmDialog(VoidLauncher.instance, "Are you sure you wish to reinstall this modpack?") == JOptionPane.YES_OPTION)
				{
					reinstallAll = true;
					play();
				}
			}
		});

		btnPlay = new JButton("     Play     ");
		btnPlay.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				play();
			}
		});

		btnPlay.setOpaque(false);
		btnPlay.setIconTextGap(0);
		btnPlay.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPlay.setForeground(Color.WHITE);
		btnPlay.setFont(btnPlay.getFont().deriveFont(18.0f));
		btnPlay.setAlignmentY(Component.TOP_ALIGNMENT);

		CustomJLabel lblBackground = new CustomJLabel("");

		scrollPane = new JScrollPane();
		scrollPane.setOpaque(false);
		scrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setBackground(new Color(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setUI(new CustomJScrollBar());
		scrollPane.getVerticalScrollBar().setBackground(new Color(49, 63, 75, 50));
		scrollPane.getHorizontalScrollBar().setBackground(new Color(49, 63, 75, 50));
		scrollPane.getHorizontalScrollBar().setUI(new CustomJScrollBar());

		list = new JList();
		scrollPane.setViewportView(list);
		list.setBorder(new EmptyBorder(0, 0, 0, 0));
		list.setCellRenderer(new MyCellRenderer());
		// Selection model whose setSelectionInterval toggles instead of replacing: a selected row
		// is deselected, and an unselected row is added unless its mod's name is in disabled.
		// Every call also moves focused to the row at index1 and refreshes the description.
		DefaultListSelectionModel dlsm = new DefaultListSelectionModel() 
		{
			boolean skip = false;
			@Override
			public void setSelectionInterval(int index0, int index1)
			{
				try
				{
					lastFocused = focused; 
					// Index1 is clamped to 0; a null element keeps the previous focus, and an
					// index past the end throws into the handler below.
					focused = list.getModel().getElementAt(Math.max(0, index1)) == null ? focused : (Mod)list.getModel().getElementAt(Math.max(0,  index1));
					// The inner skip stops a call made while this toggle is running from toggling
					// again.
					if(!skip)
					{
						skip = true;
						if(isSelectedIndex(index0))
						{
							list.getSelectionModel().removeSelectionInterval(index0, index1);
							// Only under force does the tick set follow the row directly;
							// otherwise the selection listener decides what the change means.
							if(force)
							{
								selected.remove(focused);
							}
						}
						else if(!disabled.contains(focused.modStr))
						{
							list.getSelectionModel().addSelectionInterval(index0, index1);
							if(force)
							{
								selected.add(focused);
							}
						}
						update();
					}
					skip = false;
					try
					{
						updateFields();
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
				catch(IndexOutOfBoundsException ex)
				{
					// An out-of-range index, as when the model shrinks during a swap, is retried
					// once on the render queue; skip2 keeps at most one retry pending.
					if(!skip2)
					{
						skip2 = true;
						JavaSwingRunLaterQueue.runLaterSync(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									setSelectionInterval(index0, index1);
								}
								catch(Throwable ex)
								{
									ex.printStackTrace();
								}
								skip2 = false;
							}
						});
					}
				}
			}
			
			private static final long serialVersionUID = 1L;
			boolean skip2 = false;
		};
		
		dlsm.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// update() runs first so forced and disabled reflect the current ticks before this
				// event is handled.
				ModInfoPanel.this.update();
				if(force)
				{
					return;
				}

				if(!e.getValueIsAdjusting() && !list.getValueIsAdjusting() && !ignoreAdd)
				{
					final int index = ((DefaultListModel)list.getModel()).indexOf(focused);
					// A press on the row that was already focused toggles its tick and marks it as
					// chosen by the user; any other change just moves the selection to the focused
					// row, with ignoreAdd keeping this listener from reacting to its own call.
					if(mousedown && focused == lastFocused)
					{
						if(focused != null && focused == lastFocused)
						{
							if(selected.contains(focused))
							{
								selected.remove(focused);
								manuallySelected.remove(focused);
							}
							else
							{
								selected.add(focused);
								manuallySelected.add(focused);
							}
							saveSelectedMods();
						}
					}
					else
					{
						ignoreAdd = true;
						list.setSelectionInterval(index, index);
						ignoreAdd = false;
					}
				}
				try
				{
					// Flushes after every selection event so saved ticks reach the backing store
					// at once; failures are ignored.
					VoidConfig.prefs.flush();
				}
				catch(Throwable ex)
				{
					
				}
			}
		});
		
		JavaSwingRunLaterQueue.runLaterSync(new Runnable() {
			@Override
			public void run()
			{
				// The custom selection model is installed through the render queue, like other
				// model changes in this class.
				list.setSelectionModel(dlsm);
			}});
		list.setBackground(new Color(0, 0, 0, 0));
		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// A second listener on the list itself keeps the description in step with every
				// selection change.
				ModInfoPanel.this.updateFields();
			}
		});
		list.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// mousedown is true only between press and release; the selection listener reads
				// it to tell row clicks from keyboard and programmatic changes.
				mousedown = false;
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				mousedown = true;
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
			}
		});

		txtDescription = new JTextPane();
		txtDescription.setOpaque(false);
		txtDescription.setBackground(new Color(0, 0, 0, 0));
		txtDescription.setEditable(false);
		txtDescription.setForeground(Color.WHITE);
		txtDescription.setFont(txtDescription.getFont().deriveFont(12.0f));
		txtDescription.setText("No Mod Selected.");
		txtDescription.setContentType("text/html");
		txtDescription.setEditorKit(new HTMLEditorKit());

		lblBackground.setVerticalAlignment(SwingConstants.TOP);
		lblBackground.setBorder(new EmptyBorder(0, 0, 0, 0));
		lblBackground.setHorizontalAlignment(SwingConstants.RIGHT);
		lblBackground.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblBackground.setIcon(new ImageIcon(VoidLauncher.class.getResource("/resources/homebackground.png")));
		// Fixed pixel layout: the search field is 123 wide at x 649 with the button 92 further
		// right, the list is 222 wide and the description 544; only the list, description and
		// background stretch.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addGap(649).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGap(92).addComponent(btnSearch, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)).addComponent(txtSearch, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE))).addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addComponent(btnPlay).addGap(12).addComponent(btnReinstall)).addGroup(groupLayout.createSequentialGroup().addGap(12).addComponent(cbMinecraftVersion, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createSequentialGroup().addGap(12).addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE).addGap(1).addComponent(txtDescription, GroupLayout.PREFERRED_SIZE, 544, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createSequentialGroup().addGap(12).addComponent(lblIndividualMods, GroupLayout.PREFERRED_SIZE, 244, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createSequentialGroup().addComponent(lblBackground, GroupLayout.PREFERRED_SIZE, 778, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGap(10).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addComponent(btnSearch, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)).addComponent(txtSearch, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)).addGap(30).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(btnPlay).addComponent(btnReinstall)).addGap(6).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE).addComponent(txtDescription, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE))).addGroup(groupLayout.createSequentialGroup().addGap(12).addComponent(lblIndividualMods, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE).addComponent(cbMinecraftVersion, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)).addComponent(lblBackground, GroupLayout.PREFERRED_SIZE, 447, Short.MAX_VALUE));
		setLayout(groupLayout);

		popupMenu = new JPopupMenu();
		mntmOpenDirectory = new JMenuItem("Open Directory");
		mntmOpenDirectory.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Opens the working directory of the first mod of the chosen version; an empty
					// list for that version makes get(0) throw, which this IOException catch does
					// not handle.
					Desktop.getDesktop().browse(modMappings.get(cbMinecraftVersion.getSelectedItem().toString()).get(0).getWorkingDirectory().toURI());
				}
				catch(IOException e1)
				{
					e1.printStackTrace();
				}
			}
		});

		popupMenu.add(mntmOpenDirectory);
		VoidLauncher.shared.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The cached catalogue fills the lists before any network access; a failed
					// read leaves XMLToMapping null and the first rebuild is skipped.
					XMLToMapping = VoidConfig.prefs.getMap("ModsMap", null);
				}
				catch(Throwable ex)
				{
					XMLToMapping = null;
					ex.printStackTrace();
				}
				try
				{
					if(XMLToMapping != null)
					{
						ModInfoPanel.this.processModpacks(txtSearch.getText());
					}
				}
				catch(Throwable ex)
				{
				}
				try
				{
					URL url = new URL("https://vl4.modpacks.example/Mods/voidlauncher.xml.lzma");
					HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
					urlConn.setInstanceFollowRedirects(true);
					XStream xStream = new XStream();
					// XStream starts from no permitted types and then allows only null,
					// primitives, Map and Collection hierarchies and String, so the catalogue can
					// hold nothing else.
					xStream.addPermission(NoTypePermission.NONE);
					xStream.addPermission(NullPermission.NULL);
					xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
					xStream.allowTypeHierarchy(Map.class);
					xStream.allowTypeHierarchy(Collection.class);
					xStream.allowTypes(new Class[] { String.class });
					// The response is decompressed as LZMA while being parsed; a failure anywhere
					// leaves the cached catalogue in place.
					XMLToMapping = (Map)xStream.fromXML(new LzmaInputStream(urlConn.getInputStream(), new Decoder()));
					// The fresh catalogue replaces the cache before the lists are rebuilt with it.
					VoidConfig.prefs.putMap("ModsMap", XMLToMapping);
					VoidConfig.prefs.flush();
					JavaSwingRunLaterQueue.runLaterSync(new RunnableWrap()
					{
						@Override
						public void run()
						{
							ModInfoPanel.this.processModpacks(txtSearch.getText());
						}
					});
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	// Rebuilds modMappings and the combo and list models from XMLToMapping, keeping only mods that
	// match the filter, then restores saved ticks. Any failure is printed and leaves the models as
	// they were.
	public void processModpacks(String filter)
	{
		try
		{
			final DefaultComboBoxModel cbm = new DefaultComboBoxModel();

			modMappings.clear();
			URL url = null;
			for(Entry entry : (Set<Entry>) XMLToMapping.entrySet())
			{
				// The first character of each version key is dropped, and the result is the key
				// used in modMappings, the combo box and the Mod objects.
				String minecraft = entry.getKey().toString().substring(1);
				modMappings.put(minecraft, new ArrayList<Mod>());
				cbm.addElement(minecraft);
				Map mods = (Map)entry.getValue();
				String MD5 = null;
				// Relative paths become absolute URLs on the mods host, with backslashes turned
				// into '/' and spaces into "%20".
				url = new URL(("https://vl4.modpacks.example/Mods/" + mods.get("URL").toString()).replace("\\", "/").replace(" ", "%20"));
				// The version-level URL and MD5 describe the base package and are passed to every
				// Mod of that version.
				MD5 = mods.get("MD5").toString();
				for(Entry entry2 : (Set<Entry>) mods.entrySet())
				{
					// "MD5" and "URL" are properties of the version; every other key is a group of
					// mod maps.
					if(!entry2.getKey().toString().equalsIgnoreCase("MD5") && !entry2.getKey().toString().equalsIgnoreCase("URL"))
					{
						Mod mod = null;
						Map modmap = (Map)entry2.getValue();
						for(Entry modEntry : (Set<Entry>) modmap.entrySet())
						{
							Map map2 = null;
							// Values that are not maps are skipped.
							if(modEntry.getValue() instanceof Map)
							{
								map2 = (Map)modEntry.getValue();
							}
							else
							{
								continue;
							}
							String name;
							if(map2 != null && !map2.isEmpty())
							{
								for(Entry modEntry2 : (Set<Entry>) map2.entrySet())
								{
									name = modEntry2.getKey().toString();
									Map stuff = (Map)modEntry2.getValue();
									String description = "";
									List<String> required = new ArrayList<String>();
									List<String> incompatible = new ArrayList<String>();
									if(stuff.containsKey("Description"))
									{
										description = stuff.get("Description").toString();
										// "%n" becomes ':' and the text is read as key, value
										// pairs at even positions: "Requires:A, B%nName:Foo"
										// splits into Requires, "A, B", Name, Foo, giving required
										// [A, B] and name "Foo". A colon inside a value shifts
										// every later pair.
										String[] spl = description.replace("%n", ":").split(Pattern.quote(":"));
										for(int i = 0; i < spl.length; i+=2)
										{
											if(spl.length > i + 1)
											{
												if(spl[i].equals("Requires"))
												{
													String[] spl2 = spl[i+1].split(Pattern.quote(","));
													for(int j = 0; j < spl2.length; j++)
													{
														spl2[j] = spl2[j].trim();
														if(!spl2[j].isEmpty())
															required.add(spl2[j]);
													}
												}
												if(spl[i].equals("Incompatible"))
												{
													String[] spl2 = spl[i+1].split(Pattern.quote(","));
													for(int j = 0; j < spl2.length; j++)
													{
														spl2[j] = spl2[j].trim();
														if(!spl2[j].isEmpty())
															incompatible.add(spl2[j]);
													}
												}
												if(spl[i].equals("Name") )
												{
													// A Name entry overrides the map key as the mod's
													// name, untrimmed.
													name = spl[i + 1];
												}
											}
										}
									}
									String modMD5 = stuff.get("MD5").toString();
									URL modURL = new URL(("https://vl4.modpacks.example/Mods/" + stuff.get("URL").toString()).replace("\\", "/").replace(" ", "%20"));
									// Entries whose name is literally "null" are dropped.
									if(!name.trim().equals("null"))
									{
										mod = new Mod(name, description, minecraft, modMD5, modURL, url, MD5, required, incompatible);
										// A null, blank or placeholder filter keeps every mod;
										// otherwise the case-insensitive filter must occur in the
										// name, description, version, mod URL or base package URL.
										if(filter == null || filter.trim().isEmpty() || filter.equals("Search...") || (name.toLowerCase().contains(filter.toLowerCase()) || description.toLowerCase().contains(filter.toLowerCase()) || minecraft.toLowerCase().contains(filter.toLowerCase())) || modURL.toString().toLowerCase().contains(filter.toLowerCase()) || url.toString().toLowerCase().contains(filter.toLowerCase()))
										{
											modMappings.get(minecraft).add(mod);
										}
									}
								}
							}
						}
					}
				}
			}
			for(Entry<String, List<Mod>> entry : modMappings.entrySet())
			{
				// Each version's list is ordered by Mod's natural order.
				Collections.sort(entry.getValue());
			}
			// Ticks are cleared on every rebuild and restored below from the saved preferences.
			selected.clear();
			JavaSwingRunLaterQueue.runLaterSync(new Runnable()
			{
				@Override
				public void run()
				{
					cbMinecraftVersion.setModel(cbm);
					// The saved index is capped to the last entry: a stored 5 with 3 versions
					// selects index 2.
					cbMinecraftVersion.setSelectedIndex(Math.min(cbm.getSize() - 1, VoidConfig.prefs.getInt("Mods.LastMinecraftVersion", 0)));
					DefaultListModel dlm = new DefaultListModel();
					List<Mod> mods = modMappings.get(cbMinecraftVersion.getSelectedItem().toString());
					for(int i = 0; i < mods.size(); i++)
					{
						dlm.add(i, mods.get(i));
					}
					list.setModel(dlm);
					// ignoreAdd and force keep the selection listeners from toggling or saving
					// while saved ticks are restored.
					ignoreAdd = true;
					force = true;
					
					for(Object obj : getAllMods())
					{
						// Same key derivation as saveSelectedMods, including the cut to 31
						// characters.
						String str = ((Mod)obj).version.substring(((Mod)obj).version.indexOf("v1.")) + ".Mods." + obj.toString();
						if(str.length() > 32)
						{
							str = str.substring(0, 31);
						}
						if(VoidConfig.prefs.getBoolean(str, false))
						{
							list.addSelectionInterval(((DefaultListModel)list.getModel()).indexOf(obj), ((DefaultListModel)list.getModel()).indexOf(obj));
							selected.add((Mod)obj);
							if(VoidConfig.prefs.getBoolean(str + ".ManuallySelected", false))
							{	
								manuallySelected.add((Mod)obj);
							}
							// Each restored mod seeds forced and disabled right away, before
							// update() recomputes them.
							forced.addAll(((Mod)obj).required);
							disabled.addAll(((Mod)obj).incompatible);
						}
						
					}
					force = false;
					ignoreAdd = false;
					
					if(list.getSelectedValue() == null)
					{
						// When nothing was restored, the first row is selected so the description
						// shows something.
						list.setSelectionInterval(0,  0);
					}
				}
			});
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean ignoreAdd = false;
	public boolean stop = false;
	// Draws each mod as a checkbox ticked when the mod is in selected. Rendering also changes
	// state: it adopts the focused cell when none is set, removes disabled mods from selected,
	// adds forced ones and runs update().
	private class MyCellRenderer extends JCheckBox implements ListCellRenderer
	{

		public MyCellRenderer()
		{
			setOpaque(true);
		}
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Color background = new Color(52, 66, 78);
			Color foreground = Color.WHITE;
			// Even rows get the darker background so rows alternate.
			if(index % 2 == 0)
			{
				background = new Color(26, 33, 39);
			}
			if(cellHasFocus && value != null && focused == null)
			{
				focused = (Mod)value;
			}
			if(value != null && disabled.contains(((Mod)value).modStr))
			{
				selected.remove(value);
			}
			if(value != null && forced.contains(((Mod)value).modStr))
			{
				selected.add((Mod)value);
			}
			ModInfoPanel.this.update();
			if(value != null && disabled.contains(((Mod)value).modStr))
			{
				foreground = Color.RED;
			}
			// Forced mods are blue; this check comes after the red one, so a mod that is both
			// forced and disabled shows blue.
			if(value != null && forced.contains(((Mod)value).modStr))
			{
				foreground = Color.BLUE;
			}
			setText(value.toString());
			setSelected(selected.contains(value));
			if(value == focused)
			{
				// The focused mod overrides the stripe colour.
				background = new Color(30, 84, 120);
			}
			setBackground(background);
			setForeground(foreground);
			return this;
		}

	}
	// Installs the ticked mods of the chosen version and launches the game; nothing happens when
	// no mod is ticked. Every row not ticked is collected so its installed file can be removed.
	public void play()
	{
		if(selected.isEmpty())
		{
			return;
		}
		final List<Mod> mods = new ArrayList<Mod>();
		mods.addAll(selected);
		final List<Mod> notInstalledMods = new ArrayList<Mod>();
		for(int i = 0; i < list.getModel().getSize(); i++)
		{
			if(!mods.contains(list.getModel().getElementAt(i)))
			{
				notInstalledMods.add((Mod)list.getModel().getElementAt(i));
			}
		}
		final ModPackLoading mpl = new ModPackLoading(this);
		mpl.jLabel1.setText("Installing ");
		mpl.setVisible(true);
		VoidLauncher.shared.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// The worker records its thread, and stop is reset so an earlier cancellation does
				// not end this run.
				executingTask = Thread.currentThread();
				stop = false;
				if(reinstallAll)
				{
					try
					{
						// With reinstallAll, the working directory of the first ticked mod is
						// deleted before anything is installed.
						delete(mods.get(0).getWorkingDirectory());
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
				JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater("Please wait... ", true, -1));
				try
				{
					md5 = MessageDigest.getInstance("MD5");
					downloadMinecraft();
					for(Mod obj : mods)
					{
						// reinstall is set before each mod, so downloadMod installs it into the
						// working directory even when the cached archive is reused.
						reinstall = true;
						mpl.jLabel1.setText("Installing " + obj.modStr);
						downloadMod(strip(obj.modStr), obj.download, obj);
						// When the description carries both "Flags:" and "CONFIG", a companion
						// package is fetched from the same URL with ".zip" or ".jar" changed to
						// ".config"; its name ends in ".config", so downloadMod skips the MD5
						// check and unpacks it into the mods folder.
						if(obj.description.contains("Flags:") && obj.description.contains("CONFIG"))
						{
							downloadMod(strip(obj.modStr) + ".config", new URL(obj.download.toString().replace(".zip", ".config").replace(".jar", ".config")), obj);
						}
					}
					for(Mod obj : notInstalledMods)
					{
						String fileext = obj.download.toString();
						// The file removed for an unticked mod is its name plus the extension of
						// its download URL, with "%20" decoded: mod "Foo" from ".../foo.jar" gives
						// "Foo.jar" in the mods folder.
						fileext = obj.modStr + fileext.substring(fileext.lastIndexOf(".")).replace("%20", " ").trim();
						File file = new File(obj.getWorkingDirectory(), "mods");
						if(file.exists())
						{
							file = new File(file, fileext);
							if(file.exists())
							{
								file.delete();
							}
						}
					}
					installLibsAndNativesAfter152();
					// A null login ends the run; the loading dialog is still hidden by the finally
					// block.
					MinecraftLogin ml = MinecraftLogin.login("play");
					if(ml == null)
					{
						return;
					}
					StringBuilder vers = new StringBuilder();
					// Only the digits of the version are kept: "v1.7.10" becomes 1710 for the
					// launcher.
					for(char ch : mods.get(0).version.toCharArray())
					{
						if(Character.isDigit(ch))
						{
							vers.append(ch);
						}
					}
					try
					{
						reinstallAll = false;
						MinecraftLauncher.launchMinecraft(ml, mods.get(0), Integer.parseInt(vers.toString()), mods.get(0), null);
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(mpl, "Could not start Minecraft " + mods.get(0).version + ": " + ex);
					}
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					mpl.setVisible(false);
				}
			}
			// Fetches the base package of the chosen version into downloads/<version>/ and, when
			// reinstalling, unpacks it and copies its contents into the working directory. A null
			// result or an IOException sets stop, so the next step throws.
			private void downloadMinecraft() throws Exception
			{
				if(stop)
				{
					throw new InterruptedException("Stop!");
				}
				String cacheDir = OSInfo.getVoidLauncherWorkingDirectory() + "downloads" + File.separator + mods.get(0).version + File.separator;
				ModPackLoading.instance().jLabel1.setText("Loading mod...");
				JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, -1));
				File file = new File(cacheDir);
				file.mkdirs();

				file = new File(cacheDir + mods.get(0).version + ".inc");
				file.createNewFile();

				File file2 = new File(cacheDir + mods.get(0).version + ".zip");
				try
				{
					file = download(mods.get(0).minecraftDownload, file2, file, mods.get(0).minecraftMD5);
					if(file == null)
					{
						System.out.println("Download Error!");
						stop = true;
						return;
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					stop = true;
					return;
				}
				JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 0));
				if(reinstall || reinstallAll)
				{
					if(ModPackLoading.instance() == null)
					{
						return;
					}
					ModPackLoading.instance().jLabel1.setText("Installing package " + strip(mods.get(0).version) + "...");
					extractFolder(file.getPath());
					JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 50));
					// Drops the ".zip" suffix to get the folder extractFolder has just written.
					String folder = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 4);
					File f = new File(folder);
					copyDirectory(f, mods.get(0).getWorkingDirectory());
					JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 100));
					reinstall = false;
				}
			}
			// Counts MD5 mismatches in a row across every download of this run; a check that
			// passes resets it, and at 3 the install stops.
			int count = 0;

			// Reads the libraries list and then the natives list for the version, each a sequence
			// of URL line then MD5 line. Files are cached in the download folder of the version
			// and copied or unpacked into bin/lib and bin/natives of the working directory.
			private void installLibsAndNativesAfter152() throws Exception
			{
				if(stop)
				{
					throw new InterruptedException("Stop!");
				}
				String cacheDir = OSInfo.getVoidLauncherWorkingDirectory() + "downloads" + File.separator + mods.get(0).version + File.separator;
				// Windows maps to "win", macOS to "osx" and every other platform to "linux".
				String os = "linux";
				if(OSInfo.getPlatform() == OSInfo.OS.WINDOWS)
				{
					os = "win";
				}
				else if(OSInfo.getPlatform() == OSInfo.OS.MACOS)
				{
					os = "osx";
				}
				URL librariesLink = new URL(("https://vl4.modpacks.example/libraries/" + mods.get(0).version + "/Links.txt").replace(" ", "%20").replace("\\", "/"));
				URL nativesLink = new URL(("https://vl4.modpacks.example/libraries/" + mods.get(0).version + "/natives/" + os + "/Links.txt").replace(" ", "%20").replace("\\", "/"));
				HttpURLConnection connection = (HttpURLConnection)librariesLink.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				connection.addRequestProperty("REFERER", "https://modpacks.example/");
				connection.addRequestProperty("User-Agent", VoidLauncher.getUserAgent());
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = reader.readLine();
				String MD5 = reader.readLine();
				while(line != null)
				{
					if(stop)
					{
						throw new InterruptedException("Stop!");
					}
					if(MD5 == null)
					{
						MD5 = "null";
					}
					MD5 = MD5.trim().toUpperCase();
					line = line.trim();
					URL aurl = new URL(VoidLauncher.urlEncode(line));
					// Each file is cached under the last path segment of its URL.
					File saveto = new File(new File(cacheDir), line.substring(line.lastIndexOf("/") + 1));
					File temp = new File(saveto.getAbsolutePath() + ".inc");
					if(count >= 3)
					{
						System.out.println("MD5 check failed 3 times. Install cancelled.");
						System.out.println("==============================================");
						System.out.println("               IMPORTANT!!!");
						System.out.println("It appears you have an outdated modpack data file, or this modpack is");
						System.out.println("currently updating. Please wait 5 minutes then restart VoidLauncher.");
						System.out.println("==============================================");
						stop = true;
						return;
					}
					// A cached file whose MD5 matches skips the download; otherwise it is fetched,
					// and download resets count itself when its own check passes.
					if(saveto.exists() && MD5.equals(getMD5(saveto)))
					{
						System.out.println(saveto.getName() + " MD5 Check Passed!");
						count = 0;
					}
					else
					{
						download(aurl, saveto, temp, MD5);
						reinstall = true;
						count++;
					}
					// Once any library is fetched, reinstall stays set for the rest of this loop,
					// so every later library is copied as well.
					if(reinstall || reinstallAll)
					{
						copyFile(saveto, new File(mods.get(0).getWorkingDirectory(), "bin" + File.separator + "lib" + File.separator + saveto.getName()));
					}
					line = reader.readLine();
					MD5 = reader.readLine();
				}
				reader.close();
				connection.disconnect();
				line = MD5 = null;
				connection = (HttpURLConnection)nativesLink.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				connection.addRequestProperty("User-Agent", VoidLauncher.getUserAgent());
				connection.addRequestProperty("REFERER", "http://vl.modpacks.example/");
				try
				{
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
					// A natives list that cannot be opened ends the step without error.
					return;
				}
				line = reader.readLine();
				MD5 = reader.readLine();
				while(line != null)
				{
					if(stop)
					{
						// Unlike the other stop checks, this one clears stop before throwing.
						stop = false;
						throw new InterruptedException("Stop!");
					}
					if(MD5 == null)
					{
						MD5 = "null";
					}
					MD5 = MD5.trim().toUpperCase();
					line = line.trim();
					URL aurl = new URL(VoidLauncher.urlEncode(line));
					File saveto = new File(new File(cacheDir), line.substring(line.lastIndexOf("/") + 1));
					File temp = new File(saveto.getAbsolutePath() + ".inc");
					if(count >= 3)
					{
						System.out.println("MD5 check failed 3 times. Install cancelled.");
						System.out.println("==============================================");
						System.out.println("               IMPORTANT!!!");
						System.out.println("It appears you have an outdated modpack data file, or this modpack is");
						System.out.println("currently updating. Please wait 5 minutes then restart VoidLauncher.");
						System.out.println("==============================================");
						stop = true;
						return;
					}
					if(saveto.exists() && MD5.equals(getMD5(saveto)))
					{
						System.out.println(saveto.getName() + " MD5 Check Passed!");
						count = 0;
					}
					else
					{
						// reinstall is cleared right after use, so each native archive is unpacked
						// only if it was fetched or a full reinstall runs.
						reinstall = true;
						download(aurl, saveto, temp, MD5);
						count++;
					}
					if(reinstall || reinstallAll)
					{
						reinstall = false;
						extractFolder(saveto.getAbsolutePath());
						// Every file directly inside any subdirectory of the version's cache
						// folder, including folders unpacked earlier, is copied into bin/natives.
						for(File tmp : saveto.getParentFile().listFiles())
						{
							if(tmp.isDirectory())
							{
								for(File nativelib : tmp.listFiles())
								{
									if(!nativelib.isDirectory())
									{
										File nativesDir = new File(mods.get(0).getWorkingDirectory(), "bin" + File.separator + "natives");
										nativesDir.mkdirs();
										copyFile(nativelib, new File(nativesDir, nativelib.getName()));
									}
								}
							}
						}
					}
					line = reader.readLine();
					MD5 = reader.readLine();
				}
				reader.close();
				connection.disconnect();
				if(stop)
				{
					throw new InterruptedException("Stop!");
				}
			}

			private File download(URL aurl, File saveto, File temp, String MD5) throws Exception
			{
				return download(aurl, saveto, temp, MD5, false);
			}

			// Returns saveto once it exists and, where an MD5 is given, matches it; otherwise
			// downloads into temp, resuming from its length, checks the digest and renames it. A
			// mismatch deletes both files and calls itself again with force set; null is returned
			// after the repeated failures described below.
			private File download(URL aurl, File saveto, File temp, String MD5, boolean force) throws Exception
			{
				try
				{	

					if(stop)
					{
						throw new InterruptedException("Stop!");
					}
					// The shared digest may hold state from an earlier file, so it is reset first.
					md5.reset();
					saveto.getParentFile().mkdirs();
					temp.getParentFile().mkdirs();
					// Checking is off for null, "null" or an empty string; downloadMod passes ""
					// for config and CONT packages.
					boolean checkMD5 = MD5 != null && !MD5.equals("null") && !MD5.isEmpty();
					boolean resume = false;
					long downloaded = 0;
					if(!saveto.exists() || force)
					{
						BufferedInputStream bis = null;
						BufferedOutputStream outFile = null;
						HttpURLConnection connection = null;
						FileOutputStream fos = null;
						// Any fetch marks the step as needing installation, so callers unpack or
						// copy the new file.
						reinstall = true;
						if(!temp.exists())
						{
							temp.createNewFile();
						}
						downloaded = temp.length();
						resume = downloaded != 0;

						JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, -1));
						ModPackLoading.instance().jLabel1.setText("Downloading package " + strip(saveto.getName()) + " ...");
						connection = (HttpURLConnection)aurl.openConnection();
						connection.setInstanceFollowRedirects(true);
						connection.setUseCaches(false);
						connection.addRequestProperty("User-Agent", VoidLauncher.getUserAgent());

						if(resume)
						{
							// A non-empty temp file is resumed: 1,000 bytes already present sends
							// "bytes=1000-".
							connection.addRequestProperty("Range", "bytes=" + (downloaded) + "-");
						}

						// When the server refuses the range with HTTP 416, the file is fetched
						// again from the start.
						if(connection.getResponseCode() == 416)
						{
							connection.disconnect();
							connection = (HttpURLConnection)aurl.openConnection();
							resume = false;
							downloaded = 0;
							connection.setInstanceFollowRedirects(true);
							connection.setUseCaches(false);
							connection.addRequestProperty("User-Agent", VoidLauncher.getUserAgent());
							connection.addRequestProperty("REFERER", "http://vl.modpacks.example/");
						}

						bis = new BufferedInputStream(connection.getInputStream(), bbuffer.length);
						// The temp file is appended to only when resuming; a fresh fetch
						// overwrites it.
						fos = new FileOutputStream(temp, resume);
						outFile = new BufferedOutputStream(fos, bbuffer.length);
						double lastTime = System.currentTimeMillis();
						// Progress total is the bytes already present plus what this response
						// reports: 1,000 on disk and 4,000 remaining gives 5,000.
						long lengthOfFile = downloaded + connection.getContentLength();
						String prefix = resume ? "Resuming" : "Downloading";
						JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, true, (int) lengthOfFile));
						long totalThisRun = 0;
						// This count is a local loop variable that hides the field; the loop
						// starts at 0 and reads until read returns -1.
						for(int count = 0; count != -1; count = bis.read(bbuffer, 0, bbuffer.length))
						{
							if(stop)
							{
								outFile.flush();
								outFile.close();
								connection.disconnect();
								throw new InterruptedException("Stop!");
							}
							if(count > 0)
							{
								outFile.write(bbuffer, 0, count);
								downloaded += count;
								totalThisRun += count;
								if(totalThisRun > 0)
								{
									// Rate is the bytes of this run over the seconds since this
									// run began, so resumed bytes do not inflate it.
									double change = (System.currentTimeMillis() - lastTime) / 1000.0;
									double rate = totalThisRun / change;
									double size = lengthOfFile;
									String format = "#.## ";
									// Units are binary: 3,000,000 B/s exceeds 1,048,576, so it is
									// shown as 2.86 MB/s.
									if(rate > 1024 * 1024 * 1024)
									{
										format += "GB/s";
										rate /= (1024.0 * 1024.0 * 1024.0);
									}
									else if(rate > 1024 * 1024)
									{
										format += "MB/s";
										rate /= (1024.0 * 1024.0);
									}
									else if(rate > 1024)
									{
										format += "KB/s";
										rate /= (1024.0);
									}
									else
									{
										format += "B/s";
									}
									String formRate = new DecimalFormat(format).format(rate);
									format = "#.## ";
									// Size uses the same steps: 5,000 bytes exceeds 1,024 and
									// shows as 4.88 KB.
									if(size > 1024 * 1024 * 1024)
									{
										format += "GB";
										size /= 1024.0 * 1024.0 * 1024.0;
									}
									else if(size > 1024 * 1024)
									{
										format += "MB";
										size /= 1024.0 * 1024.0;
									}
									else if(size > 1024)
									{
										format += "KB";
										size /= (1024.0);
									}
									else
									{
										format += "B";
									}
									String formSize = new DecimalFormat(format).format(size);

									JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, (int) downloaded));
									ModPackLoading.instance().jLabel1.setText(prefix + " package " + strip(saveto.getName()) + " Size: " + formSize  + " Rate: " + formRate);
								}
							}
						}

						outFile.flush();
						outFile.close();
						connection.disconnect();
						JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, true, 100));
						if(checkMD5)
						{
							// Starting from count 0, each of three mismatches forces another
							// fetch; the fourth fetch then ends here with stop set and null
							// returned, without being checked.
							if(count >= 3)
							{
								System.out.println("MD5 check failed 3 times. Install cancelled.");
								System.out.println("==============================================");
								System.out.println("               IMPORTANT!!!");
								System.out.println("It appears you have an outdated modpack data file, or this modpack is");
								System.out.println("currently updating. Please wait 5 minutes then restart VoidLauncher.");
								System.out.println("==============================================");
								stop = true;
								String str = "<html><body>MD5 check failed 3 times. Install cancelled."
										+ "<br>==============================================<br>               IMPORTANT!!!"
										+ "<br>It appears you have an outdated modpack data file, or this modpack is"
										+ "<br>currently updating. Please wait 5 minutes then restart VoidLauncher."
										+ "<br>==============================================</body></html>";
								JOptionPane.showMessageDialog(VoidLauncher.instance, str);
								return null;
							}
							if(!MD5.equals(getMD5(temp)))
							{
								count++;
								System.out.println(temp.getName() + " MD5 Check Failed!");
								System.out.println("Redownloading!");
								if(saveto.exists())
								{
									try
									{
										saveto.delete();
									}
									catch(SecurityException ex)
									{
										ex.printStackTrace();
									}
								}
								if(temp.exists())
								{
									try
									{
										temp.delete();
									}
									catch(SecurityException ex)
									{
										ex.printStackTrace();
									}
								}
								// Both the old target and the bad temp file are removed, so the
								// forced call starts a fresh download with no Range.
								return download(aurl, saveto, temp, MD5, true);
							}
							else
							{
								count = 0;
								System.out.println(temp.getName() + " MD5 Check Passed!");
							}
						}
						if(!temp.canWrite())
						{
							// Retries every 2 ms until the temp file can be made writable by its
							// owner.
							while(!temp.setWritable(true, true))
							{
								Thread.sleep(2);
							}
						}
						// The finished temp file becomes the target.
						temp.renameTo(saveto);
						return saveto;
					}
					else
					{
						// An existing target is kept when there is nothing to check or its digest
						// matches; otherwise it is deleted and fetched again.
						if(!checkMD5)
						{
							return saveto;
						}
						else if(MD5.equals(getMD5(saveto)))
						{
							System.out.println(saveto.getName() + " MD5 Check Passed!");
							return saveto;
						}
						else
						{
							System.out.println(saveto.getName() + " Updated, redownloading...");
							reinstall = true;
							try
							{
								saveto.delete();
							}
							catch(SecurityException ex)
							{
								ex.printStackTrace();
							}
							try
							{
								temp.delete();
							}
							catch(SecurityException ex)
							{
								ex.printStackTrace();
							}
							return download(aurl, saveto, temp, MD5, true);
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					throw ex;
				}
			}

			// Caches a mod archive under downloads/<mod>/ as <name>.zip and, when an install is
			// due, places it in the working directory. Config packages and names starting with
			// "CONT" are unpacked into the mods folder; other archives are copied whole into mods
			// or, for names starting with "CORE", into coremods.
			private void downloadMod(String saveTo, URL aurl, Mod mod) throws Exception
			{
				if(stop)
				{
					throw new InterruptedException("Stop!");
				}
				// These packages are unpacked rather than copied and are never MD5-checked.
				boolean cont = saveTo.endsWith(".config") || saveTo.startsWith("CONT");
				String cacheDir = OSInfo.getVoidLauncherWorkingDirectory() + "downloads" + File.separator + mod.toString() + File.separator;
				File file = new File(cacheDir + saveTo + ".inc");
				File file2 = new File(cacheDir + saveTo + ".zip");
				file = download(aurl, file2, file, cont ? "" : mod.MD5);
				JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 0));
				if(reinstall || reinstallAll)
				{
					ModPackLoading.instance().jLabel1.setText("Installing package " + strip(saveTo) + "...");
					if(cont)
					{
						File modsfolder = new File(mod.getWorkingDirectory(), File.separator + "mods");
						// A plain file named mods is removed so the folder can be created.
						if(modsfolder.exists() && modsfolder.isFile())
						{
							modsfolder.delete();
						}
						modsfolder.mkdir();
						extractFolder(file.getPath());
						JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 50));
						String folder = file.getPath().substring(0, file.getPath().length() - 4);
						File f = new File(folder);
						String exclude = "";
						// Every .zip found at the top of the unpacked folder is deleted, and the
						// name of the last one is excluded from the copy.
						for(File fi : f.listFiles())
						{
							if(fi.getPath().toLowerCase().trim().endsWith(".zip"))
							{
								exclude = fi.getName();
								fi.delete();
							}
						}
						copyDirectoryExcluding(f, modsfolder, exclude);
						JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 100));
						return;
					}
					ModPackLoading.instance().jLabel1.setText("Extracting package " + strip(saveTo) + "...");
					JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 0));
					File modsfolder;
					if(saveTo.startsWith("CORE"))
					{
						modsfolder = new File(mod.getWorkingDirectory(), File.separator + "coremods");
					}
					else
					{
						modsfolder = new File(mod.getWorkingDirectory(), File.separator + "mods");
					}


					if(modsfolder.exists() && modsfolder.isFile())
					{
						modsfolder.delete();
					}
					modsfolder.mkdir();
					// The installed file keeps the extension of the URL: name "COREFoo" from
					// ".../foo.jar" becomes coremods/COREFoo.jar.
					String ext = aurl.toString().substring(aurl.toString().lastIndexOf("."), aurl.toString().length());
					File fmod = new File(modsfolder.getPath() + File.separator + saveTo + ext);
					fmod.getParentFile().mkdirs();
					fmod.createNewFile();
					JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 50));
					copyFile(file, fmod);
					JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, 100));
					reinstall = false;
				}
			}

			// Formats the digest as uppercase hex zero-padded to two digits per byte; BigInteger
			// with signum 1 reads the bytes as unsigned, so {0x0A, 0xFF} becomes "0AFF".
			private String toHex(byte[] bytes)
			{
				BigInteger bi = new BigInteger(1, bytes);
				return String.format("%0" + (bytes.length << 1) + "X", bi);
			}

			// Unpacks an archive into a sibling folder named like it minus the last four
			// characters: "a/b.zip" goes to "a/b/". An unreadable archive returns without error,
			// META-INF entries are skipped, and nested .zip entries are unpacked into their own
			// folders the same way.
			public void extractFolder(String zipFile) throws ZipException, IOException
			{
				int BUFFER = 4096;
				File file = new File(zipFile);
				ZipFile zip = null;
				try
				{
					zip = new ZipFile(file);
				}
				catch(Exception ex)
				{
				}
				if(zip == null)
				{
					return;
				}
				String newPath = zipFile.substring(0, zipFile.length() - 4);
				new File(newPath).mkdir();
				Enumeration zipFileEntries = zip.entries();
				while(zipFileEntries.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
					String currentEntry = entry.getName();
					File destFile = new File(newPath, currentEntry);
					File destinationParent = destFile.getParentFile();
					destinationParent.mkdirs();
					if(!entry.isDirectory() && !entry.toString().contains("META-INF"))
					{
						BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
						int currentByte;
						byte data[] = new byte[BUFFER];
						FileOutputStream fos = new FileOutputStream(destFile);
						BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
						while((currentByte = is.read(data, 0, BUFFER)) != -1)
						{
							dest.write(data, 0, currentByte);
						}
						dest.flush();
						dest.close();
						is.close();
					}
					if(currentEntry.endsWith(".zip"))
					{
						extractFolder(destFile.getAbsolutePath());
					}
				}
				zip.close();
			}


			// Streams the whole file through the shared digest and returns its uppercase hex; a
			// read failure returns "null", which never equals a hex digest.
			private String getMD5(File file)
			{
				try
				{
					md5.reset();
					InputStream is = new FileInputStream(file);
					try
					{
						is = new DigestInputStream(is, md5);
						while(is.read(bbuffer) != -1)
						{
						}
					}
					finally
					{
						is.close();
					}
					return toHex(md5.digest());
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
				return "null";
			}

			// Copies a tree recursively, overwriting files; any failure stops the copy without
			// being reported.
			public void copyDirectory(File sourceDir, File destDir) throws IOException, InterruptedException
			{
				if(!destDir.exists())
				{
					destDir.mkdir();
				}
				try
				{
					File[] children = sourceDir.listFiles();
					for(File sourceChild : children)
					{
						String name = sourceChild.getName();
						File destChild = new File(destDir, name);
						if(sourceChild.isDirectory())
						{
							copyDirectory(sourceChild, destChild);
						}
						else
						{
							copyFile(sourceChild, destChild);
						}
					}
				}
				catch(Throwable ex)
				{

				}
			}

			// Skips every entry whose name contains the given text, at every depth.
			public void copyDirectoryExcluding(File sourceDir, File destDir, String excluding) throws IOException, InterruptedException
			{
				if(!destDir.exists())
				{
					destDir.mkdir();
				}
				File[] children = sourceDir.listFiles();
				if(children != null && children.length > 0)
				{
					for(File sourceChild : children)
					{
						if(!sourceChild.getName().contains(excluding))
						{
							String name = sourceChild.getName();
							File destChild = new File(destDir, name);
							if(sourceChild.isDirectory())
							{
								copyDirectoryExcluding(sourceChild, destChild, excluding);
							}
							else
							{
								copyFile(sourceChild, destChild);
							}
						}
					}
				}
			}

			// Overwrites dest with the bytes of source in 1 KB chunks; the parent folder of dest
			// must already exist.
			public void copyFile(File source, File dest) throws IOException, InterruptedException
			{
				if(!dest.exists())
				{
					dest.createNewFile();
				}
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = new FileInputStream(source);
					out = new FileOutputStream(dest);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
				}
				finally
				{
					try
					{
						in.close();
						out.close();
					}
					catch(Throwable ex)
					{

					}
				}
			}

			// Drops leading digits from the given name.
			public String strip(String thisString)
			{
				while(Character.isDigit(thisString.charAt(0)))
				{
					thisString = thisString.substring(1);
				}
				return thisString.trim();
			}


			// Deletes depth-first so each folder is empty before its own delete; it returns true
			// whatever the outcome.
			public boolean delete(File resource) throws IOException, InterruptedException
			{
				if(resource.isDirectory())
				{
					if(resource.list().length > 0)
					{
						for(File child : resource.listFiles())
						{
						 delete(child);
						}
					}
				}
				try
				{
					resource.delete();
				}
				catch(SecurityException ex)
				{
					ex.printStackTrace();
				}
				return true;
			}

		});
	}
	// Keeps only letters and digits: "Foo Bar-2" becomes "FooBar2".
	public static String strip(String str)
	{
		StringBuilder sb = new StringBuilder();
		for(char ch : str.toCharArray())
		{
			if(Character.isLetterOrDigit(ch))
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	// Scratch set used by update() to find names that stopped being required.
	Set<String> backup = new HashSet<String>();

	// Brings forced and disabled in line with selected and applies them, making one change per
	// pass and calling itself until nothing changes. Example: A requires B; ticking A forces B, so
	// B is ticked automatically; unticking A drops B from forced, and B is unticked unless the
	// user ticked it.
	public void update()
	{
		// User marks are kept only for mods that are still ticked.
		Iterator<Mod> it = manuallySelected.iterator();
		while(it.hasNext())
		{
			if(!selected.contains(it.next()))
			{
				it.remove();
			}
		}
		disabled.clear();
		backup.clear();
		backup.addAll(forced);
		forced.clear();
		for(Mod mod : selected)
		{
			disabled.addAll(mod.incompatible);
			forced.addAll(mod.required);
		}
		// What is left are names that were required before this pass and no longer are.
		backup.removeAll(forced);
		if(backup.size() > 0)
		{
			Set<Mod> modsToUntick = new HashSet<Mod>();
			it = selected.iterator();
			while(it.hasNext())
			{
				Mod mod = it.next();
				// Only mods ticked automatically are released; a user's own tick survives losing
				// its requirement.
				if(backup.contains(mod.modStr) && !manuallySelected.contains(mod))
				{
					modsToUntick.add(mod);
				}
			}
			if(modsToUntick.size() > 0)
			{
				selected.removeAll(modsToUntick);
				update();
				return;
			}
		}
		for(Object obj : getAllMods())
		{
			if(!selected.contains(obj) && forced.contains(((Mod)obj).modStr))
			{
				selected.add((Mod)obj);
				update();
				return;
			}
			else if(selected.contains(obj) && disabled.contains(((Mod)obj).modStr))
			{
				selected.remove(obj);
				update();
				return;
			}
		}
		// The description is refreshed when it does not yet name the focused mod.
		if(focused != null && !txtDescription.getText().contains(focused.modStr))
		{
			JavaSwingRunLaterQueue.runLaterSync(new RunnableWrap()
			{
				public void run()
				{
					updateFields();
				}
			});
		}
	}
	// Focus before the latest selection change; the listener compares it with focused to spot a
	// second press on the same row.
	Mod lastFocused;
	// Mod whose description is shown and whose row is highlighted.
	Mod focused;
	// Names of mods incompatible with some ticked mod; such rows cannot be ticked and show in red.
	Set<String> disabled = new HashSet<String>();
	// Names of mods required by some ticked mod; such rows are ticked automatically and show in
	// blue.
	Set<String> forced = new HashSet<String>();
	// Ticked mods; play installs exactly these.
	Set<Mod> selected = new HashSet<Mod>();
	boolean gestureStarted = false;
	boolean mousedown = false;
	// Mods ticked by the user rather than through a requirement; update() never unticks them for
	// losing a requirement.
	private Set<Mod> manuallySelected = new HashSet<Mod>();

	// Snapshot of the current list model in row order.
	public List getAllMods()
	{
		List ret = new ArrayList();
		for(int i = 0; i < list.getModel().getSize(); i++)
		{
			ret.add(list.getModel().getElementAt(i));
		}
		return ret;
	}

	private JButton btnSearch;
	private JPopupMenu popupMenu;
	private JMenuItem mntmOpenDirectory;
	private JScrollPane scrollPane;
	// Thread of the most recent play worker, set when it starts.
	public Thread executingTask;

	public JButton btnPlay;
}
