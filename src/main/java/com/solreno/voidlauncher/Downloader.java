/*
 * Installs and starts a modpack on one background thread. startModPack claims the pack in
 * runningModpacks, builds and shows a ModPackLoading window on the event queue and waits for that,
 * then queues the Downloader on downloadQueue. run installs when reinstall is asked for or the
 * pack folder has no bin directory, asks for a sign-in and hands over to MinecraftLauncher. Every
 * file passes through fetch, which caches it under downloads/<pack key> and checks its MD5.
 * Progress reaches the window through ProgressbarUpdater tasks, and the stop flag, set from
 * another thread, ends a download between buffers and suppresses the error dialog.
 */
package com.solreno.voidlauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * Installs a modpack into its folder and starts it: the main package, its mods, its configs, the
 * libraries and the natives, each checked against its MD5 and cached under the launcher folder's
 * downloads/. The progress window's Cancel sets stop.
 */
public class Downloader implements Runnable, ILaunchable {

    /**
     * Holds each Downloader from the moment it is queued until its run finishes; being
     * copy-on-write, it can be iterated by other threads while it changes.
     */
    public static final List<Downloader> instances = new CopyOnWriteArrayList<Downloader>();
    /**
     * A single thread, so installs of different packs run one after another and never at the same
     * time.
     */
    public static ExecutorService downloadQueue = Executors.newSingleThreadExecutor();
    /**
     * Packs that have a Downloader queued or running; startModPack adds them and run removes them,
     * with membership decided by ModPack's equals and hashCode.
     */
    public static final Set<ModPack> runningModpacks = Collections.synchronizedSet(new HashSet<ModPack>());

    public final ModPack modpack;
    /**
     * Volatile because stop() is called from another thread while run and fetch poll the flag.
     */
    public volatile boolean stop = false;
    public Thread executingTask;
    final URL configs;
    final String configMD5;
    final boolean reinstall;
    final String server;
    /**
     * Created on the event queue by startModPack before the task is queued; run hides it at the
     * end.
     */
    ModPackLoading loading;

    Downloader(ModPack modpack, URL configs, String configMD5, boolean reinstall, String server) {
        this.modpack = modpack;
        this.configs = configs;
        this.configMD5 = configMD5;
        this.reinstall = reinstall;
        this.server = server;
    }

    /**
     * Does nothing while the same pack is already being started.
     */
    public static void startModPack(ModPack modpack, URL configs, String configMD5, boolean reinstall, String server) {
        // The check and the add happen together under the set's lock, so two quick clicks cannot
        // both claim the pack; a false add means a Downloader for it already exists.
        synchronized (runningModpacks) {
            if (!runningModpacks.add(modpack)) {
                return;
            }
        }
        final Downloader downloader = new Downloader(modpack, configs, configMD5, reinstall, server);
        instances.add(downloader);
        try {
            // Waits until the window exists, so loading is set before run can read it; the main
            // window is disabled here.
            JavaSwingRunLaterQueue.runAndWaitSync(new RunnableWrap() {
                public void run() {
                    downloader.loading = new ModPackLoading(downloader);
                    downloader.loading.jLabel1.setText("Starting " + downloader.modpack.ModPackDisplayName + "...");
                    downloader.loading.setVisible(true);
                    VoidLauncher.instance.setEnabled(false);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Queued even when building the window failed; run then finds loading null and skips
        // hiding it.
        downloadQueue.execute(downloader);
    }

    @Override
    public void run() {
        executingTask = Thread.currentThread();
        try {
            File dir = modpack.getWorkingDirectory();
            // Without reinstall, an existing bin folder skips the whole install and goes straight
            // to sign-in.
            if (reinstall || !new File(dir, "bin").isDirectory()) {
                install(dir);
            }
            // A stop during the install skips the sign-in dialog, and a cancelled sign-in gives
            // null, so nothing launches.
            MinecraftLogin login = stop ? null : MinecraftLogin.login("play");
            if (login != null && !stop) {
                // The version number is the key with every non-digit removed, so "1.7.10" gives
                // 1710; a key without digits throws NumberFormatException, which the catch below
                // reports.
                MinecraftLauncher.launchMinecraft(login, modpack, Integer.parseInt(modpack.MinecraftVersionKey.replaceAll("\\D", "")), this, server);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (!stop) {
                JOptionPane.showMessageDialog(VoidLauncher.instance, "Could not start " + modpack.ModPackDisplayName + ": " + ex.getMessage());
            }
        }
        // This cleanup runs after success and failure alike, so the pack can be started again.
        runningModpacks.remove(modpack);
        instances.remove(this);
        JavaSwingRunLaterQueue.runLaterSync(new RunnableWrap() {
            public void run() {
                if (loading != null) {
                    loading.setVisible(false);
                }
            }
        });
    }

    void install(File dir) throws Exception {
        // One cache folder per pack key, kept between installs so a later install reuses files
        // whose MD5 still matches.
        File cache = new File(VoidLauncher.getWorkingDirectory(), "downloads" + File.separator + modpack.ModPackNameKey);
        // The main package is unpacked first and configs after the mods, so config files replace
        // same-named files from the package; libraries and natives then go under bin.
        extract(fetch(modpack.MainMinecraftURL, modpack.MainMinecraftMD5, cache), dir);
        for (Mod mod : modpack.constuctedMods) {
            File file = fetch(mod.download, mod.MD5, cache);
            // Mods are copied under their cached file name, so two mods with the same file name
            // leave only the last one.
            copyFile(file, new File(dir, "mods" + File.separator + file.getName()));
        }
        if (configs != null) {
            extract(fetch(configs, configMD5, cache), dir);
        }
        for (File file : fetchLinks(modpack.librariesLink, new File(cache, "lib"))) {
            copyFile(file, new File(dir, "bin" + File.separator + "lib" + File.separator + file.getName()));
        }
        // Each natives archive is unpacked into bin/natives rather than copied.
        for (File file : fetchLinks(modpack.nativesLink, new File(cache, "natives"))) {
            extract(file, new File(dir, "bin" + File.separator + "natives"));
        }
    }

    /**
     * Links.txt holds pairs of lines: a URL, then the MD5 of its file.
     */
    List<File> fetchLinks(URL links, File cache) throws Exception {
        List<File> files = new ArrayList<File>();
        BufferedReader br = new BufferedReader(new InputStreamReader(links.openStream()));
        String line;
        while ((line = br.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                // The line right after each non-blank URL line is read as its MD5; at the end of
                // the file that gives null, which fetch treats as no check.
                files.add(fetch(new URL(VoidLauncher.urlEncode(line.trim())), br.readLine(), cache));
            }
        }
        br.close();
        return files;
    }

    /**
     * Downloads into the cache unless a file with the right MD5 is there. A download whose MD5 does
     * not match is deleted and refused.
     */
    File fetch(URL url, String md5, File cache) throws Exception {
        String path = url.getPath();
        // The cache name is the URL's last path segment, decoded, so ".../Mod%20A.jar" becomes
        // "Mod A.jar"; URLs ending in the same name share one cache file.
        File file = new File(cache, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
        // A cached file is reused when no MD5 is given or the hashes match ignoring case and
        // surrounding spaces; otherwise it is downloaded again over the old one.
        if (file.exists() && (md5 == null || md5.trim().equalsIgnoreCase(md5(file)))) {
            return file;
        }
        cache.mkdirs();
        // Indeterminate until the length is known; a server that sends no length (-1) keeps it
        // that way.
        JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater("Downloading " + file.getName() + "...", false, -1));
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", VoidLauncher.getUserAgent());
        int length = connection.getContentLength();
        if (length > 0) {
            // The bar's maximum is the byte count, and each buffer then reports the running total,
            // so 3 MB of a 10 MB file shows 30%.
            JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, true, length));
        }
        InputStream is = connection.getInputStream();
        OutputStream os = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        int total = 0;
        try {
            while ((read = is.read(buffer)) != -1) {
                // Checked before each write, so a stop leaves a partial file; with an MD5 given,
                // the next fetch finds it mismatching and downloads it again.
                if (stop) {
                    throw new InterruptedException("Stop!");
                }
                os.write(buffer, 0, read);
                total += read;
                if (length > 0) {
                    JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater(null, false, total));
                }
            }
        } finally {
            // Both streams are closed even when the copy stops or fails.
            os.close();
            is.close();
        }
        // Checked after writing, and a mismatching file is deleted so it does not stay in the
        // cache.
        if (md5 != null && !md5.trim().equalsIgnoreCase(md5(file))) {
            file.delete();
            throw new IOException("MD5 check failed for " + file.getName());
        }
        return file;
    }

    static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        is.close();
        // The digest as hex, zero-padded to 32 upper-case digits; callers compare ignoring case,
        // so lower-case hashes match too.
        return String.format("%032X", new BigInteger(1, digest.digest()));
    }

    void extract(File zip, File dir) throws Exception {
        JavaSwingRunLaterQueue.runLaterSync(new ProgressbarUpdater("Installing " + zip.getName() + "...", false, -1));
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(dir, entry.getName());
            // Folders are made on demand from file paths, and any entry whose path contains
            // META-INF is skipped wherever it appears.
            if (entry.isDirectory() || entry.getName().contains("META-INF")) {
                continue;
            }
            file.getParentFile().mkdirs();
            // Copies only the current entry, because the zip stream ends each read at the end of
            // that entry.
            Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        zis.close();
    }

    /**
     * Creates the destination's parent folders and overwrites any file already there.
     */
    public static void copyFile(File source, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public File getWorkingDirectory() {
        return modpack.getWorkingDirectory();
    }

    @Override
    public void stop() {
        // Only raises the flag; fetch and run act on it at their next check.
        stop = true;
    }

    @Override
    public boolean isStopped() {
        return stop;
    }
}
