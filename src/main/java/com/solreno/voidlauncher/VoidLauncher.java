/*
 * Builds the launcher's main window and runs its start-up and background work. main loads the pack
 * feed into modpacks, builds the window on the Swing thread with invokeAndWait, and then hands the
 * news loader and an update check to the shared pool. The constructor stores itself in instance,
 * reads the pinned pack keys from the settings, builds the five card views, fills the pack list
 * with pinned packs first and selects the last pack played. Slow work such as changelog fetches,
 * Play and folder moves runs on the shared pool, and settings changes go through save, which puts
 * a value into VoidConfig.prefs and flushes it. Feeds are LZMA-packed XStream XML limited to maps,
 * collections, strings, primitives and null.
 */
package com.solreno.voidlauncher;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lzma.sdk.lzma.Decoder;
import lzma.streams.LzmaInputStream;

/**
 * The main window: a row of buttons switching between the Home, Modpacks, Mods, Servers and
 * Settings views.
 */
public class VoidLauncher extends JFrame {

    /**
     * Set by the constructor; other classes reach the window and its views through it, as
     * VoidConfig does with mip.
     */
    public static VoidLauncher instance;
    /**
     * Null when version.txt is missing or still holds a placeholder starting with "$"; update then
     * skips the version comparison.
     */
    public static final String VERSION = readVersion();
    /**
     * The thread that ran the constructor, which is the Swing event thread when the window is
     * built from main.
     */
    public static volatile Thread renderThread;
    /**
     * A cached pool that grows as needed; every background task in this class runs on it.
     */
    public static final ExecutorService shared = Executors.newCachedThreadPool();
    public static final int cores = Runtime.getRuntime().availableProcessors();
    /**
     * The packs of the Modpacks feed, read by main before the window is built.
     */
    static final ModPackList modpacks = new ModPackList();

    public JRadioButton rdbtnHome;
    public JPanel homePane;
    public JList list;
    /**
     * Keys of pinned packs, stored comma-joined under "Pinned" and used by fillList to order the
     * list.
     */
    public Set<String> pinned = new HashSet<String>();
    public ModInfoPanel mip;
    public JTextField tf;
    public JComboBox cbMaxMem;
    public JCheckBox cbPermFix;
    JEditorPane changelog;

    /**
     * instance is assigned first so that the views built below can already reach the window
     * through it.
     */
    public VoidLauncher() {
        instance = this;
        renderThread = Thread.currentThread();
        setTitle("VoidLauncher");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(823, 583);
        setLocationRelativeTo(null);
        getContentPane().setBackground(new Color(52, 66, 73));
        // tf holds the installation folder before any view asks OSInfo for a folder.
        tf = new JTextField(getWorkingDirectory().getAbsoluteFile().getParent());
        // An empty or missing "Pinned" setting splits into one empty string, which the next line
        // removes; "SkyVoid,VoidCraft" gives both keys.
        pinned.addAll(Arrays.asList(VoidConfig.prefs.get("Pinned", "").split(Pattern.quote(","))));
        pinned.remove("");

        // Each card is named like its button, so a button's action only has to show the card with
        // its own label.
        final JPanel cards = new JPanel(new CardLayout());
        cards.setOpaque(false);
        homePane = new JPanel(new BorderLayout());
        homePane.setOpaque(false);
        homePane.add(new NewsPanel(), BorderLayout.CENTER);
        cards.add(homePane, "Home");
        cards.add(buildModpacksView(), "Modpacks");
        mip = new ModInfoPanel();
        cards.add(mip, "Mods");
        cards.add(new ServersPanel(), "Servers");
        cards.add(buildSettingsView(), "Settings");

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 4));
        buttons.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        // The first button created is Home, so rdbtnHome refers to it and starts selected.
        for (final String name : new String[]{"Home", "Modpacks", "Mods", "Servers", "Settings"}) {
            JRadioButton button = new JRadioButton(name);
            button.setForeground(Color.WHITE);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((CardLayout) cards.getLayout()).show(cards, name);
                }
            });
            group.add(button);
            buttons.add(button);
            if (rdbtnHome == null) {
                rdbtnHome = button;
            }
        }
        rdbtnHome.setSelected(true);
        getContentPane().add(buttons, BorderLayout.NORTH);
        getContentPane().add(cards, BorderLayout.CENTER);
        // Needs list, which buildModpacksView has just created; fillList reads and replaces its
        // model.
        fillList();
        // findModpack gives null when the saved key matches no pack in the feed.
        list.setSelectedValue(findModpack(VoidConfig.prefs.get("LastModpack", "")), true);
    }

    /**
     * Builds the pack tiles, the changelog pane and the Play button; list and changelog are fields
     * because the listeners and fillList use them later.
     */
    JComponent buildModpacksView() {
        list = new JList(new DefaultListModel());
        list.setOpaque(false);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a row count of -1 lets the list fit as many 240 by 190 tiles per
        // row as its width allows.
        list.setVisibleRowCount(-1);
        list.setFixedCellWidth(240);
        list.setFixedCellHeight(190);
        list.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // A new ModPackIcon is created for every cell each time the list paints it.
                return new ModPackIcon((ModPack) value, isSelected);
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                final ModPack pack = (ModPack) list.getSelectedValue();
                // Adjusting events during a drag are skipped, so only the settled selection
                // triggers a changelog fetch.
                if (pack != null && !e.getValueIsAdjusting()) {
                    shared.execute(new RunnableWrap() {
                        public void run() {
                            // The fetch runs on the shared pool; only setting the text goes back
                            // to the Swing thread.
                            final String text = pack.retrieveChangelog();
                            JavaSwingRunLaterQueue.runLaterSync(new RunnableWrap() {
                                public void run() {
                                    changelog.setText(text);
                                    // Resets the caret to the start so the pane opens scrolled to
                                    // the top of the new changelog.
                                    changelog.setCaretPosition(0);
                                }
                            });
                        }
                    });
                }
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // locationToIndex gives the cell nearest the click, or -1 when the list is empty,
                // so a click in blank space may still pick the nearest pack.
                int index = list.locationToIndex(e.getPoint());
                if (SwingUtilities.isRightMouseButton(e) && index >= 0) {
                    final ModPack pack = (ModPack) list.getModel().getElementAt(index);
                    // The menu offers a single item whose label follows the pack's current pin
                    // state.
                    JMenuItem item = new JMenuItem(pinned.contains(pack.ModPackNameKey) ? "Unpin" : "Pin");
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            togglePin(pack);
                        }
                    });
                    JPopupMenu menu = new JPopupMenu();
                    menu.add(item);
                    menu.show(list, e.getX(), e.getY());
                }
            }
        });
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setOpaque(false);
        listScroll.getViewport().setOpaque(false);
        listScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        listScroll.getVerticalScrollBar().setUI(new CustomJScrollBar());

        changelog = new JEditorPane("text/html", "");
        changelog.setEditable(false);
        JScrollPane changelogScroll = new JScrollPane(changelog);
        changelogScroll.setPreferredSize(new Dimension(300, 400));
        changelogScroll.getVerticalScrollBar().setUI(new CustomJScrollBar());
        JButton play = new JButton("Play");
        play.setFont(play.getFont().deriveFont(18f));
        play.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null) {
                    // A Play started from this button has no server to join.
                    play((ModPack) list.getSelectedValue(), null);
                }
            }
        });
        JPanel side = new JPanel(new BorderLayout(0, 6));
        side.setOpaque(false);
        side.add(changelogScroll, BorderLayout.CENTER);
        side.add(play, BorderLayout.SOUTH);

        JPanel view = new JPanel(new BorderLayout(6, 0));
        view.setOpaque(false);
        view.setBorder(new EmptyBorder(6, 6, 6, 6));
        view.add(listScroll, BorderLayout.CENTER);
        view.add(side, BorderLayout.EAST);
        return view;
    }

    /**
     * Builds the folder, memory and PermGen rows; tf must already exist, which the constructor
     * ensures before calling this.
     */
    JComponent buildSettingsView() {
        // The folder can only change through the chooser, which routes it through
        // changeInstallationDir.
        tf.setEditable(false);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(tf.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(VoidLauncher.this) == JFileChooser.APPROVE_OPTION) {
                    changeInstallationDir(chooser.getSelectedFile());
                }
            }
        });
        cbMaxMem = new JComboBox(new String[]{"1GB", "2GB", "3GB", "4GB", "5GB", "6GB", "7GB", "8GB"});
        // The stored value is a label such as "3GB" and defaults to "2GB".
        cbMaxMem.setSelectedItem(VoidConfig.prefs.get("MaxMemory", "2GB"));
        cbMaxMem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each change of the combo box is saved and flushed at once.
                save("MaxMemory", cbMaxMem.getSelectedItem().toString());
            }
        });
        cbPermFix = new JCheckBox("PermGen fix (Java 7 and older)", VoidConfig.prefs.getBoolean("PermFix", false));
        cbPermFix.setForeground(Color.WHITE);
        cbPermFix.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save("PermFix", String.valueOf(cbPermFix.isSelected()));
            }
        });
        // setSelected does not fire the action listener, so the stored PermFix value is left as it
        // was and only the box is unchecked and disabled.
        if (VoidConfig.isJava8) {
            cbPermFix.setSelected(false);
            cbPermFix.setEnabled(false);
        }
        JPanel folder = new JPanel(new BorderLayout(6, 0));
        folder.setOpaque(false);
        folder.add(tf, BorderLayout.CENTER);
        folder.add(browse, BorderLayout.EAST);

        // Zero rows with one column stacks every added component in a single column.
        JPanel rows = new JPanel(new GridLayout(0, 1, 0, 8));
        rows.setOpaque(false);
        rows.add(label("Installation folder"));
        rows.add(folder);
        rows.add(label("Maximum memory"));
        rows.add(cbMaxMem);
        rows.add(cbPermFix);
        JPanel view = new JPanel(new BorderLayout());
        view.setOpaque(false);
        view.setBorder(new EmptyBorder(20, 40, 20, 40));
        view.add(rows, BorderLayout.NORTH);
        return view;
    }

    static CustomJLabel label(String text) {
        CustomJLabel label = new CustomJLabel(text);
        label.setForeground(Color.WHITE);
        return label;
    }

    /**
     * The value is put into prefs before flushing, so a failed flush only prints its error and the
     * value stays in memory.
     */
    static void save(String key, String value) {
        VoidConfig.prefs.put(key, value);
        try {
            VoidConfig.prefs.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the launcher folder, every pack's folder and the Mods view's folder of each Minecraft
     * version under the chosen folder, off the UI thread.
     */
    void changeInstallationDir(File folder) {
        // The old folders are collected before tf changes, because the folder lookups made
        // afterwards give the new locations.
        final File oldDir = getWorkingDirectory();
        final List<File> oldPackDirs = new ArrayList<File>();
        for (ModPack pack : modpacks) {
            oldPackDirs.add(pack.getWorkingDirectory());
        }
        // One folder per game version known to the Mods view is moved, paired by index with
        // versions.
        final List<String> versions = new ArrayList<String>(ModInfoPanel.modMappings.keySet());
        final List<File> oldVersionDirs = new ArrayList<File>();
        for (String version : versions) {
            oldVersionDirs.add(new File(OSInfo.getModPackWorkingDirectory(version)));
        }
        // Setting tf before the lookup below is what makes OSInfo return the folder under the new
        // choice.
        tf.setText(folder.getAbsolutePath());
        final File newDir = OSInfo.getVoidLauncherWorkingDirectoryFile();
        // Choosing the current folder moves nothing, although tf has already been updated.
        if (newDir.getAbsoluteFile().equals(oldDir.getAbsoluteFile())) {
            return;
        }
        // From here on getWorkingDirectory returns the new folder, even while the files are still
        // being moved.
        VoidConfig.voidLauncherWorkingDirectory = newDir;
        shared.execute(new RunnableWrap() {
            public void run() {
                OSInfo.moveFiles(oldDir, newDir);
                for (int i = 0; i < oldPackDirs.size(); i++) {
                    // Pairs each old folder with modpacks at the same index, so the move relies on
                    // modpacks keeping its order since the paths were collected.
                    OSInfo.moveFiles(oldPackDirs.get(i), modpacks.get(i).getWorkingDirectory());
                }
                for (int i = 0; i < versions.size(); i++) {
                    OSInfo.moveFiles(oldVersionDirs.get(i), new File(OSInfo.getModPackWorkingDirectory(versions.get(i))));
                }
                // The settings stay in the first launcher folder, which the move may have emptied away.
                VoidConfig.saveFile.getParentFile().mkdirs();
                // Called from the worker thread once every move has finished.
                save("InstallationDir", newDir.getAbsolutePath());
            }
        });
    }

    /**
     * remove returns false when the key was absent, so one call pins an unpinned pack and unpins a
     * pinned one; the saved string follows HashSet order.
     */
    void togglePin(ModPack pack) {
        if (!pinned.remove(pack.ModPackNameKey)) {
            pinned.add(pack.ModPackNameKey);
        }
        save("Pinned", String.join(",", pinned));
        fillList();
    }

    /**
     * Shows the packs with the pinned ones first, keeping the selection.
     */
    void fillList() {
        Object selected = list.getSelectedValue();
        DefaultListModel model = new DefaultListModel();
        for (ModPack pack : modpacks) {
            if (pinned.contains(pack.ModPackNameKey)) {
                model.addElement(pack);
            }
        }
        for (ModPack pack : modpacks) {
            if (!pinned.contains(pack.ModPackNameKey)) {
                model.addElement(pack);
            }
        }
        list.setModel(model);
        // The earlier selection is found again by value in the new model.
        list.setSelectedValue(selected, true);
    }

    /**
     * Returns the first pack whose trimmed key equals the trimmed id, or null; id must be non-null
     * because trim is called on it.
     */
    public ModPack findModpack(String id) {
        for (ModPack pack : modpacks) {
            if (pack.ModPackNameKey.trim().equals(id.trim())) {
                return pack;
            }
        }
        return null;
    }

    /**
     * Installs or updates the pack if needed and starts it, on a server when one is given.
     */
    public void play(final ModPack pack, final String server) {
        shared.execute(new RunnableWrap() {
            public void run() {
                try {
                    // A pack counts as installed when its working folder holds a bin directory.
                    boolean installed = new File(pack.getWorkingDirectory(), "bin").isDirectory();
                    // A missing install is passed as true, so updateAvailable decides whether the
                    // download must be reinstalled.
                    boolean reinstall = pack.updateAvailable(!installed);
                    Map configs = (Map) pack.Mods.get("CONFIGS");
                    // The CONFIGS entry is optional; without it both the configs URL and its MD5
                    // are passed as null.
                    URL url = configs == null ? null : new URL(MinecraftLauncher.urlEncode("https://downloads.example/" + configs.get("URL")));
                    Downloader.startModPack(pack, url, configs == null ? null : configs.get("MD5").toString(), reinstall, server);
                } catch (Throwable ex) {
                    // Any failure during the check or the start is printed only; nothing is shown
                    // to the user here.
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void main(String[] args) {
        try {
            // A failed feed read is printed and the window still opens with whatever packs were
            // added before the failure.
            loadModpacks();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            // invokeAndWait blocks until the constructor has finished, so the news loader and
            // update check start only after instance is set.
            EventQueue.invokeAndWait(new RunnableWrap() {
                public void run() {
                    new VoidLauncher();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        shared.execute(new NewsLoader());
        shared.execute(new RunnableWrap() {
            public void run() {
                // false only compares versions and may offer the update; it never downloads here.
                update(false, Start.args);
            }
        });
    }

    static void loadModpacks() throws IOException {
        // Selects the natives list for the platform: win, osx, or linux for any other system.
        String os = "linux";
        if (OSInfo.getPlatform() == OSInfo.OS.WINDOWS) {
            os = "win";
        } else if (OSInfo.getPlatform() == OSInfo.OS.MACOS) {
            os = "osx";
        }
        // The feed maps each pack key to a map of its fields.
        Map<String, Map> feed = (Map) readFeed("https://downloads.example/Modpacks/voidlauncher.xml.lzma");
        for (Map.Entry<String, Map> entry : feed.entrySet()) {
            Map pack = entry.getValue();
            String minecraft = pack.get("MinecraftVersion").toString();
            String libraries = "https://vl4.modpacks.example/libraries/" + minecraft + "/";
            try {
                // A pack whose fields fail, such as a missing Mods map, which the
                // ConcurrentHashMap copy rejects, is printed and skipped while the rest still
                // load.
                modpacks.add(new ModPack(minecraft, new URL(urlEncode(pack.get("URL").toString())), (String) pack.get("MD5"),
                        entry.getKey(), (String) pack.get("Description"), (String) pack.get("Image"), pack.get("Version").toString(),
                        new ConcurrentHashMap<String, Object>((Map) pack.get("Mods")), new URL(urlEncode(libraries + "Links.txt")),
                        new URL(urlEncode(libraries + "natives/" + os + "/Links.txt")), new String[0], (String) pack.get("DisplayName")));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Orders the list by ModPack's own comparison after every pack is added.
        Collections.sort(modpacks);
    }

    /**
     * Reads one of the launcher's feeds: LZMA-packed XStream XML of maps, lists and strings.
     */
    public static Object readFeed(String url) throws IOException {
        HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
        urlConn.setInstanceFollowRedirects(true);
        XStream xStream = new XStream();
        // NONE clears all permissions first, so only the types allowed on the following lines can
        // be created; any other type makes fromXML throw.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypes(new Class[]{String.class});
        InputStream is = new LzmaInputStream(urlConn.getInputStream(), new Decoder());
        try {
            return xStream.fromXML(is);
        } finally {
            // The stream is closed even when parsing throws.
            is.close();
        }
    }

    /**
     * Checks the release's jarversion; with install, downloads the named jar into the launcher
     * folder, names it in the folder's jarversion and restarts into it.
     */
    public static void update(boolean install, String[] args) {
        try {
            URL url = new URL("https://downloads.example/releases/jarversion");
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            // The first line names the released jar; every further line is changelog.
            String jarfile = br.readLine().trim();
            StringBuilder changelog = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined with ":" after each one, so the lines a and b become "a:b:".
                changelog.append(line).append(":");
            }
            br.close();
            if (!install) {
                if (VERSION != null && isNewer(jarfile)) {
                    UpdateAvailable.main(changelog.toString(), args);
                }
                return;
            }
            File jar = new File(getWorkingDirectory(), jarfile);
            // The jar is resolved against the jarversion address, so it is fetched from the same
            // folder.
            InputStream is = new URL(url, jarfile).openStream();
            Files.copy(is, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            is.close();
            // Records the downloaded jar's name in the launcher folder's own jarversion file.
            FileWriter fw = new FileWriter(new File(getWorkingDirectory(), "jarversion"));
            fw.write(jarfile + System.getProperty("line.separator"));
            fw.close();
            // The new launcher gets "skip" followed by the given arguments, falling back to
            // Start.args when none are passed.
            List<String> command = new ArrayList<String>(Arrays.asList(VoidConfig.getJavaCommand(), "-jar", jar.getAbsolutePath(), "skip"));
            if (args == null) {
                args = Start.args;
            }
            if (args != null) {
                command.addAll(Arrays.asList(args));
            }
            new ProcessBuilder(command).inheritIO().start();
            // The current launcher exits as soon as the new process has started; on any failure it
            // keeps running and only prints the error.
            System.exit(0);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares "VoidLauncher1.0.1.jar" with VERSION number by number, up to the shorter of the two.
     * A part that is not a number throws.
     */
    static boolean isNewer(String jarfile) {
        // "VoidLauncher1.0.2.jar" against VERSION "1.0.1" compares 1-1, 0-0, then 2-1, giving
        // true; "1.0" against "1.0.1" runs out of parts and gives false.
        String[] server = jarfile.replace("VoidLauncher", "").replace(".jar", "").split(Pattern.quote("."));
        String[] client = VERSION.trim().split(Pattern.quote("."));
        for (int i = 0; i < server.length && i < client.length; i++) {
            int difference = Integer.parseInt(server[i]) - Integer.parseInt(client[i]);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    static String readVersion() {
        try {
            // A missing resource makes the reader throw, which the catch below turns into null.
            BufferedReader br = new BufferedReader(new InputStreamReader(VoidLauncher.class.getResourceAsStream("/version.txt")));
            String version = br.readLine().trim();
            br.close();
            return version.startsWith("$") ? null : version;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * The folder set by changeInstallationDir takes precedence over the one OSInfo works out.
     */
    public static File getWorkingDirectory() {
        if (VoidConfig.voidLauncherWorkingDirectory != null) {
            return VoidConfig.voidLauncherWorkingDirectory;
        }
        return OSInfo.getVoidLauncherWorkingDirectoryFile();
    }

    public static boolean is64bit() {
        // True for architecture names such as amd64 or aarch64.
        return System.getProperty("os.arch").contains("64");
    }

    public static String getUserAgent() {
        // Gives "VoidLauncher/null" when no version could be read.
        return "VoidLauncher/" + VERSION;
    }

    /**
     * Spaces become %20 and backslashes slashes, as the feeds' paths need.
     */
    public static String urlEncode(String url) {
        // "Mods\Cool Mod.zip" becomes "Mods/Cool%20Mod.zip"; no other character is changed.
        return url.replace(" ", "%20").replace("\\", "/");
    }
}
