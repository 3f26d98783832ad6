/*
 * Represents one modpack, built from its name, version, links and a map of mod descriptions, and
 * supplies what the launcher needs around it: a working directory, display and sort keys, images,
 * a changelog, update checks and a zip backup. Images come from the local cache under the
 * launcher's cache folder or else from a background fetch whose result returns through callback.
 * The shared downloading set keeps at most one pending fetch per pack and image kind. Version text
 * comes from a version.txt beside the main Minecraft URL, and updateAvailable compares it with the
 * value saved in VoidConfig.prefs. backup zips the selected pack's folder on the shared executor,
 * and updateAvailable polls its running flag to wait for it.
 */
package com.solreno.voidlauncher;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ModPack implements Comparable<ModPack>, ILaunchable, IImageProvider{

    public final String MinecraftVersionKey;
    public final URL MainMinecraftURL;
    public final String MainMinecraftMD5;
    public final String ModPackNameKey;
    public final String ModPackDisplayName;
    public final String ModPackDescription;
    public final String ModPackImage;
    /**
     * Null until getMainImage first runs; it then holds DEFAULT, the cached file, or an image
     * delivered through callback.
     */
    public BufferedImage BIModPackImage;
    public BufferedImage BITileModPackImage;
    public final String ModPackVersion;
    public final String ModPackVersionKey;
    /**
     * First line of the remote version.txt, or "0" when it cannot be read; fetched once, while
     * constructing.
     */
    public final String minorVersion;
    public File MainCacheFile;
    public File TileCacheFile;
    /**
     * Raw mod table keyed by mod name; each value must be a Map, read in the constructor for its
     * Description, URL and MD5 entries.
     */
    final public ConcurrentHashMap<String, Object> Mods;
    /**
     * Holds only the mods whose Mod creation succeeded; a failed mod is absent here, though its
     * MD5 is still in modMD5s.
     */
    final public Set<Mod> constuctedMods;

    public final String[] flags;
    public Map<String, URL> modDownloads = new HashMap<String, URL>();
    public Map<String, String> modMD5s = new HashMap<String, String>();
    public boolean imageLoading = false;
    public URL librariesLink = null;
    public URL nativesLink = null;

    public String workingDirectoryVariable() {
        // Lowercases the key and deletes each non-word character together with the non-digit after
        // it: "my pack" becomes "myack", while in "pack 2" the space stays because a digit follows
        // it.
        return this.ModPackNameKey.toLowerCase().replaceAll("(\\W)(\\D)", "");
    }

    @Override
    public File getWorkingDirectory() {

        String WD = this.workingDirectoryVariable();

        // The pack folder sits beside the launcher's own working directory, in its parent; on
        // Windows without a custom directory it gets a leading dot, so "mypack" maps to ".mypack".
        File file = OSInfo.getVoidLauncherWorkingDirectoryFile().getParentFile();

        if (Start.customDir == null && OSInfo.getPlatform() == OSInfo.OS.WINDOWS) {
            file = new File(file, "." + WD);

        } else {
            file = new File(file, WD);
        }
        return file;
    }

    @Override
    public String toString() {

        // equals and the downloading keys both rely on this string, so two packs that render the
        // same compare equal and share one image fetch.
        return this.strip(new String[]{this.ModPackNameKey.trim(), this.ModPackVersion.trim(), this.MinecraftVersionKey.trim()});
    }

    // Joins the strings with spaces after dropping the leading digits of each
    public String strip(String[] strippedStrings) {
        StringBuilder builder = new StringBuilder();
        for (String thisString : strippedStrings) {
            // Each part must contain a non-digit character; charAt(0) on a string emptied here
            // throws StringIndexOutOfBoundsException.
            while (Character.isDigit(thisString.charAt(0))) {
                thisString = thisString.substring(1);
            }
            builder.append(thisString).append(" ");
        }
        // trim drops the space appended after the last part.
        return builder.toString().trim();
    }

    /**
     * Keys are toString() plus MAIN or TILE; the set is static, so packs that render alike share
     * one pending marker across instances.
     */
    public static Set<String> downloading = Collections.newSetFromMap(new ConcurrentHashMap());
    /**
     * A single daemon thread runs this pack's image fetches one at a time, in submission order;
     * it does not keep the program from exiting.
     */
    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public BufferedImage getMainImage(final IImageLoadDelayedCallback fic) {
        // Type 0 marks the callback as waiting for the main image; callback uses the same number
        // to pick which field to fill.
        fic.setType(0);
        // DEFAULT is shared by both image kinds, so whichever getter runs first decides which
        // placeholder it holds.
        if (DEFAULT == null) {
            DEFAULT = DefaultGrabber.getDefault(this, 0);
        }
        // Only the first call loads anything; later calls return the stored image, even while it
        // is still the placeholder.
        if (BIModPackImage == null) {
            BIModPackImage = DEFAULT;
            if (MainCacheFile.exists() && MainCacheFile.canRead()) {
                try {
                    // A readable cache file replaces the placeholder and goes straight to the
                    // callback; a decode failure falls back to DEFAULT.
                    BIModPackImage = ImageIO.read(MainCacheFile);
                    fic.setIconDirectly(BIModPackImage, null);
                } catch (Exception e) {
                    try {
                        BIModPackImage = DEFAULT;
                        fic.setIconDirectly(BIModPackImage, null);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            MainCacheFile.getParentFile().mkdirs();
            // Identity check: a network fetch starts only when no cached image replaced the
            // placeholder.
            if (BIModPackImage == DEFAULT) {
                boolean cont = true;
                // The marker stops another call, from this or an equal-named pack, from queueing a
                // second fetch while one is pending; the task removes it when it ends, whether or
                // not it succeeded.
                synchronized (ModPack.downloading) {
                    cont = ModPack.downloading.contains(this.toString() + "MAIN");
                }
                if (!cont) {
                    synchronized (ModPack.downloading) {
                        ModPack.downloading.add(this.toString() + "MAIN");
                    }
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URI url = null;

                                try {

                                    // Candidates are Image.png in the folder of ModPackImage,
                                    // ModPackImage itself, and TileImage.png in that folder: a
                                    // value ending in /x/logo.png gives /x/Image.png and
                                    // /x/TileImage.png. Any that fails to parse stays null in the
                                    // list.
                                    url = new URL(ModPackImage.substring(0, ModPackImage.lastIndexOf("/") + 1) + "Image.png").toURI();
                                } catch (Exception ex) {

                                }
                                System.out.println(url);
                                URI url2 = null;

                                try {

                                    url2 = new URL(ModPackImage).toURI();
                                } catch (Exception ex) {

                                }

                                URI url3 = null;

                                try {

                                    url3 = new URL(ModPackImage.substring(0, ModPackImage.lastIndexOf("/") + 1) + "TileImage.png").toURI();
                                } catch (Exception ex) {

                                }
                                fic.setType(0);
                                // The main image passes its candidates in the order Image.png,
                                // given image, tile image.
                                fic.setIcon(Arrays.asList(url, url2, url3), ModPack.this, fic);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            synchronized (ModPack.downloading) {
                                ModPack.downloading.remove(ModPack.this.toString() + "MAIN");
                            }
                        }
                    });
                }
            }
        }

        return BIModPackImage;
    }

    public BufferedImage DEFAULT;

    @Override
    public BufferedImage getTileImage(final IImageLoadDelayedCallback fic) {
        // Type 1 selects the tile field when callback fires.
        fic.setType(1);
        if (DEFAULT == null) {
            DEFAULT = DefaultGrabber.getDefault(this, 1);
        }
        if (BITileModPackImage == null) {

            BITileModPackImage = DEFAULT;

            if (TileCacheFile.exists() && TileCacheFile.canRead()) {
                try {
                    BITileModPackImage = ImageIO.read(TileCacheFile);
                    // After a cache hit DEFAULT is pointed at the cached tile, so the identity
                    // check below still matches and a background fetch is queued as well.
                    DEFAULT = BITileModPackImage;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The tile is handed to the callback here whether it came from cache or is the
            // placeholder.
            fic.setIconDirectly(BITileModPackImage, this);
        }

        // This check sits outside the null test, so every call while the tile equals DEFAULT may
        // queue a fetch, limited only by the TILE marker.
        if (BITileModPackImage == DEFAULT) {
            boolean cont = true;
            synchronized (ModPack.downloading) {
                cont = ModPack.downloading.contains(this.toString() + "TILE");
            }
            if (!cont) {
                synchronized (ModPack.downloading) {
                    ModPack.downloading.add(this.toString() + "TILE");
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URI url = null;

                            try {

                                url = new URL(ModPackImage.substring(0, ModPackImage.lastIndexOf("/") + 1) + "Image.png").toURI();
                            } catch (Exception ex) {

                            }

                            URI url2 = null;

                            try {
                                url2 = new URL(ModPackImage).toURI();
                            } catch (Exception ex) {

                            }

                            URI url3 = null;

                            try {

                                url3 = new URL(ModPackImage.substring(0, ModPackImage.lastIndexOf("/") + 1) + "TileImage.png").toURI();
                            } catch (Exception ex) {

                            }
                            fic.setType(1);
                            // Tile order reverses the main one: TileImage.png, the given image,
                            // then Image.png.
                            fic.setIcon(Arrays.asList(url3, url2, url), ModPack.this, fic);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        synchronized (ModPack.downloading) {
                            ModPack.downloading.remove(ModPack.this.toString() + "TILE");
                        }
                    }
                });
            }
        }
        return BITileModPackImage;
    }

    public ModPack(String MinecraftVersionKey,
            URL MainMinecraftURL,
            String minecraftMD5,
            String ModPackNameKey,
            String ModPackDescription,
            String ModPackImage,
            String ModPackVersion,
            ConcurrentHashMap<String, Object> Mods,
            URL librariesLink,
            URL nativesLink,
            String[] flags,
            String ModPackDisplayName) {

        this.MinecraftVersionKey = MinecraftVersionKey;
        this.MainMinecraftURL = MainMinecraftURL;
        this.ModPackNameKey = ModPackNameKey;
        this.ModPackDescription = ModPackDescription;
        this.ModPackImage = ModPackImage;
        this.ModPackVersion = ModPackVersion;
        this.Mods = Mods;
        this.constuctedMods = new HashSet();

        // A value that is not a Map throws ClassCastException out of the constructor; a missing
        // Description or URL becomes an empty string.
        for (Map.Entry<String, Object> entry : Mods.entrySet()) {
            Map map = (Map) entry.getValue();
            String desc = (String) map.get("Description");

            if (desc == null) {
                desc = "";
            }

            String url = (String) map.get("URL");

            if (url == null) {
                url = "";
            }

            // Spaces become %20 and backslashes slashes so the string parses as a URL, e.g.
            // "mods\My Mod.jar" becomes "mods/My%20Mod.jar".
            url = url.replace(" ", "%20").replace("\\", "/");

            String MD5 = (String) map.get("MD5");
            // The MD5, possibly null, is stored before construction, so it stays even if the Mod
            // cannot be built.
            modMD5s.put(entry.getKey(), MD5);
            try {
                // A malformed URL or any other failure here drops just this mod without any
                // report.
                Mod mod = new Mod(entry.getKey(), desc, MinecraftVersionKey, MD5, new URL(url), MainMinecraftURL, minecraftMD5, new ArrayList(), new ArrayList());
                constuctedMods.add(mod);
            } catch (Throwable t) {
            }
        }
        this.MainMinecraftMD5 = minecraftMD5;
        // Keeps the version from its first "v", e.g. "1.4v2" gives "v2"; a version with no "v"
        // makes indexOf return -1 and substring throw.
        this.ModPackVersionKey = this.ModPackVersion.substring(this.ModPackVersion.indexOf("v"));
        this.librariesLink = librariesLink;
        this.nativesLink = nativesLink;
        this.flags = flags;
        this.ModPackDisplayName = ModPackDisplayName;
        // Cache images live at <launcher dir>/cache/<name key>/TileImage.png and Image.png;
        // getCache returns them by type.
        TileCacheFile = new File(VoidLauncher.getWorkingDirectory() + File.separator + "cache" + File.separator + this.ModPackNameKey + File.separator, "TileImage.png");
        MainCacheFile = new File(VoidLauncher.getWorkingDirectory() + File.separator + "cache" + File.separator + this.ModPackNameKey + File.separator, "Image.png");

        // Runs last and blocks on the network read of version.txt.
        this.minorVersion = this.retrieveVersion();
    }
    /**
     * Set by stop and only reported by isStopped; nothing here clears it.
     */
    boolean stop = false;

    @Override
    public void stop() {
        stop = true;
    }

    @Override
    public boolean isStopped() {
        return stop;
    }

    @Override
    public int compareTo(ModPack o) {
        // The operands are swapped, so sorting orders display names descending.
        return o.ModPackDisplayName.compareTo(this.ModPackDisplayName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ModPack && obj != null) {
            return this.toString().equals(obj.toString());
        }
        return false;
    }

    @Override
    public void callback(BufferedImage bi, int type, IImageLoadDelayedCallback fic) {
        // Type 0 fills the main image and any other value the tile; the image is then forwarded to
        // the callback.
        if (type == 0) {

            BIModPackImage = bi;

        } else {
            BITileModPackImage = bi;
        }
        fic.setIconDirectly(bi, this);
    }

    @Override
    public File getCache(int type) {
        return type == 0 ? MainCacheFile : TileCacheFile;
    }

    public String retrieveVersion() {
        try {

            // version.txt is looked up in the folder of MainMinecraftURL, found by cutting at its
            // last slash.
            URL url = new URL(MainMinecraftURL.toString().substring(0, MainMinecraftURL.toString().lastIndexOf("/")) + "/version.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

            String version = br.readLine().trim();

            br.close();
            return version;

        } catch (Throwable e) {

        }
        // Any failure, including an empty file where readLine returns null, yields "0".
        return "0";
    }
    /**
     * Built once by retrieveChangelog; later calls return it even if the first read failed.
     */
    String cachedChangelog = null;

    /**
     * An empty string has no character to reject, so it returns true.
     */
    public boolean isVersion(String text) {
        for (char ch : text.toCharArray()) {
            if (!Character.isDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    public String retrieveChangelog() {

        if (cachedChangelog != null) {
            return cachedChangelog;
        }

        // The header holds the display name and description; the changelog is appended below it,
        // and the outer font is closed in the final wrap.
        String version = "<font size=3 color=\"#AAAAAA\"><font size=5>" + this.ModPackDisplayName + ": </font><font size=4>" + ModPackDescription + "</font><br><br><h><b>Changelog:</b></h><br><p>";
        try {

            URL url = new URL(MainMinecraftURL.toString().substring(0, MainMinecraftURL.toString().lastIndexOf("/")) + "/version.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = null;
            version += "<ul>";
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // A digit-only line opens a version heading: with ModPackVersion "v1.2" and line
                // "5" it writes "Version 1.2.5:". Lines starting with "-" become list items; other
                // non-blank lines close the list and appear as plain text.
                if (isVersion(line)) {
                    version += "</ul>";
                    version += "Version " + this.ModPackVersion.substring(1) + "." + line + ":<br>";
                    version += "<ul>";
                } else {
                    if (!line.isEmpty()) {
                        if (line.startsWith("-")) {
                            line = line.substring(1);
                            version += "<li>" + line + "</li>";
                        } else {
                            version += "</ul>";
                            version += line + "<br>";
                            version += "<ul>";
                        }
                    }
                }
            }
            version += "</ul></p>";
            // Each heading or text line closes and reopens a list, leaving empty pairs where no
            // items followed; those are removed here.
            version = version.replaceAll("<ul></ul>", "");
            br.close();
        } catch (Throwable e) {

        }
        // On a read failure only the header is kept, and it is cached like a full changelog.
        return cachedChangelog = "<html><body>" + version + "</font></body></html>";
    }
    /**
     * total and count are backup tallies: count() fills total, scan advances count; mp is the pack
     * being backed up.
     */
    int total = 0;
    int count = 0;
    ModPack mp;

    void count(File file, String prefix) {
        for (File f : file.listFiles()) {
            // Backup.zip is skipped at every depth, while assets and bin directories are skipped
            // only at the top level, where prefix is empty; scan applies the same filter.
            if (!f.getName().equalsIgnoreCase("Backup.zip") && (!(f.isDirectory() && f.getName().equalsIgnoreCase("assets") && prefix.isEmpty()) && (!(f.isDirectory() && f.getName().equalsIgnoreCase("bin") && prefix.isEmpty())))) {
                if (f.isDirectory()) {
                    count(f, prefix + f.getName() + "/");
                } else {
                    total++;
                }
            }
        }

    }

    void scan(File file, ZipOutputStream zos, String prefix) {
        for (File f : file.listFiles()) {
            if (!f.getName().equalsIgnoreCase("Backup.zip") && (!(f.isDirectory() && f.getName().equalsIgnoreCase("assets") && prefix.isEmpty()) && (!(f.isDirectory() && f.getName().equalsIgnoreCase("bin") && prefix.isEmpty())))) {
                try {
                    if (f.isDirectory()) {
                        // Directories get an entry ending in "/" before their contents, so empty
                        // folders also appear in the zip.
                        zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                        scan(f, zos, prefix + f.getName() + "/");
                    } else {

                        zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                        int read = -1;
                        byte[] bytes = new byte[4095];

                        // Copies in 4095-byte chunks; read returns -1 at end of file, which ends
                        // the loop.
                        while ((read = bis.read(bytes)) > 0) {
                            zos.write(bytes, 0, read);
                        }
                        bis.close();
                        count++;
                    }
                } catch (Throwable t) {
                    // A failing file is logged and skipped, and the zip continues with the rest.
                    t.printStackTrace();
                }
            }

        }
    }
    /**
     * True while backup's task runs; updateAvailable polls it to wait for the zip to finish.
     */
    boolean running = false;

    void backup() {
        running = true;
        // Work runs on VoidLauncher.shared, so the caller returns at once.
        VoidLauncher.shared.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // The pack comes from the launcher list's current selection, not from this
                    // instance.
                    mp = (ModPack) VoidLauncher.instance.list.getSelectedValue();

                    try {
                        // The window is disabled on the Swing event thread while the backup runs.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                VoidLauncher.instance.setEnabled(false);
                            }
                        });
                    } catch (Exception ex) {
                        Logger.getLogger(ModPack.class.getName()).log(Level.SEVERE, null, ex);
                        return;
                    }
                    File root = mp.getWorkingDirectory();

                    if (root.exists()) {

                        total = 0;
                        count = 0;

                        count(root, "");

                        // Backup.zip is written inside the folder it archives, which is why both
                        // walks skip that name.
                        File zipFile = new File(root, "Backup.zip");

                        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
                        // Deflate level 7 on the 0 to 9 scale.
                        zos.setLevel(7);
                        scan(root, zos, "");
                        zos.flush();
                        zos.close();
                        if (Desktop.isDesktopSupported()) {
                            // Once the zip is closed, the pack folder opens in the system file
                            // browser when supported.
                            Desktop.getDesktop().browse(zipFile.getParentFile().toURI());
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();

                }
                // Reached both after success and after an error caught above.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        VoidLauncher.instance.setEnabled(true);
                    }
                });
                running = false;
            }
        });
    }

    public boolean updateAvailable(boolean reinstall) {
        try {
            // The installed version is stored per name key and version key; "0" means nothing
            // recorded yet.
            String thisVersion = VoidConfig.prefs.get("Version." + this.ModPackNameKey + this.ModPackVersionKey, "0").trim();

            URL url = new URL(MainMinecraftURL.toString().substring(0, MainMinecraftURL.toString().lastIndexOf("/")) + "/version.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

            // The first line is the current version; the lines after it form the changelog shown
            // in the dialog.
            String version = br.readLine().trim();
            // With reinstall already true the prompt is skipped and the remote version is saved
            // straight away.
            if (!reinstall) {
                if (!thisVersion.equals(version)) {
                    String changeLog = br.readLine();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        changeLog += "<br>" + line;
                    }
                    // Buttons map by position to YES_OPTION, NO_OPTION and CANCEL_OPTION: Yes
                    // requests a reinstall, Not now or closing returns false without saving, and
                    // Never falls through to save the remote version, so no prompt appears until
                    // version.txt changes.
                    int ret = JOptionPane.showOptionDialog(VoidLauncher.instance, "<html><body>This modpack has updated.<br><br>" + changeLog + "</html></body>", "Update Available", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Yes", "Not now", "Never"}, "Yes");
                    if (ret == JOptionPane.YES_OPTION) {
                        reinstall = true;
                        ret = JOptionPane.showConfirmDialog(VoidLauncher.instance, "Would you like to backup?");
                        if (ret == JOptionPane.YES_OPTION) {
                            // Waits for the backup by polling running every millisecond, holding
                            // this thread's monitor as wait requires.
                            synchronized (Thread.currentThread()) {
                                backup();
                                while (running) {
                                    Thread.currentThread().wait(1);
                                }
                            }
                        }
                    } else if (ret == JOptionPane.NO_OPTION || ret == JOptionPane.CLOSED_OPTION) {
                        br.close();
                        return reinstall;
                    }
                }
            }
            // Saved when reinstall is chosen, when Never is picked, and when the versions already
            // match.
            VoidConfig.prefs.put("Version." + this.ModPackNameKey + this.ModPackVersionKey, version);
            br.close();
        } catch (Throwable t) {
            // Any failure, such as an unreachable version.txt, reports no update.
            return false;
        }
        return reinstall;
    }

    @Override
    public BufferedImage getFallback(IImageLoadDelayedCallback fic) {
        // Returns the main image field as it stands, which may still be null or the placeholder.
        return BIModPackImage;
    }
}
