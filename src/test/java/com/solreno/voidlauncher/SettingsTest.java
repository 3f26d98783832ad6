/*
 * Checks that settings survive restarts and folder moves. launcher starts one launcher per JVM
 * over a temporary home whose VoidLauncher folder holds a settings.dat written with XStream, then
 * waits until both feeds are saved. restart plays the part of the next start: it reads
 * settings.json into a fresh FilePreferences and retries while the file is absent or unreadable.
 * All tests share that launcher, so the folder move changes the state later tests see.
 */
package com.solreno.voidlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsTest {

    /**
     * Null until the first launcher call; this null check is what makes the start happen only
     * once.
     */
    static File home;

    /**
     * The launcher of this JVM, started over an old settings.dat that holds a username and 4GB.
     */
    static synchronized VoidLauncher launcher() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("settings").toFile();
            File folder = new File(home, "VoidLauncher");
            folder.mkdirs();
            Map<String, Object> old = new HashMap<String, Object>();
            old.put("Username", "Alex");
            old.put("MaxMemory", "4GB");
            FileOutputStream fos = new FileOutputStream(new File(folder, "settings.dat"));
            // A plain map holding a username and 4GB, serialized with XStream so the launcher
            // finds it in its folder and imports it at start.
            new XStream().toXML(old, fos);
            fos.close();
            TestLauncher.start(home);
            // The Mods and Servers views save their feeds in the background; let them finish.
            TestLauncher.waitFor("the feeds", () -> VoidConfig.prefs.PREFS.get("ModsMap") != null && VoidConfig.prefs.PREFS.get("ServersMap") != null);
            // A short extra pause after both maps appear, since the feeds are saved in the
            // background.
            Thread.sleep(500);
        }
        return VoidLauncher.instance;
    }

    /**
     * Reads the settings file that the next start reads, again while a background save or a move
     * leaves it half written or away.
     */
    static FilePreferences restart() throws Exception {
        // An empty root node; PREFS stays empty until an import succeeds, and that ends the loop.
        FilePreferences next = new FilePreferences(null, null, "root", new HashMap<String, Object>());
        for (int i = 0; i < 50 && next.PREFS.isEmpty(); i++) {
            // Up to 50 tries, sleeping 0, 20, 40 ms and so on, about 24.5 seconds in all.
            Thread.sleep(i * 20);
            try (FileReader reader = new FileReader(new File(home, "VoidLauncher/settings.json"))) {
                next.newImportNode(reader);
            } catch (IOException ex) {
                // read again
            }
        }
        return next;
    }

    @Test
    void settingsAreImportedFromSettingsDatAndKeptInSettingsJson() throws Exception {
        final VoidLauncher launcher = launcher();
        assertEquals("4GB", TestLauncher.onEdt(() -> launcher.cbMaxMem.getSelectedItem()));
        TestLauncher.onEdt(() -> {
            // The combo change alone must reach settings.json; the test never flushes before
            // restart reads it.
            launcher.cbMaxMem.setSelectedItem("6GB");
            return null;
        });
        assertFalse(launcher.cbPermFix.isEnabled());
        FilePreferences next = restart();
        // The defaults apply only to absent keys: 6GB shows the change was saved, and Alex shows
        // the imported username was kept.
        assertEquals("6GB", next.get("MaxMemory", "2GB"));
        assertEquals("Alex", next.get("Username", null));
    }

    @Test
    void browsingToAnotherFolderMovesTheLauncherPackAndModsFolders() throws Exception {
        final VoidLauncher launcher = launcher();
        File pack = launcher.findModpack("VoidCraft").getWorkingDirectory();
        assertEquals(new File(home, "voidcraft"), pack);
        new File(pack, "saves").mkdirs();
        Files.write(new File(pack, "saves/world.dat").toPath(), "world".getBytes(StandardCharsets.UTF_8));
        // The Mods view's game folder of its Minecraft version.
        new File(home, "v1.7.10/saves").mkdirs();
        Files.write(new File(home, "v1.7.10/saves/world.dat").toPath(), "mods world".getBytes(StandardCharsets.UTF_8));
        // Without them the move empties the first launcher folder, where the settings must stay.
        new File(home, "VoidLauncher/settings.dat").delete();
        new File(home, "VoidLauncher/jarversion").delete();
        final File target = Files.createTempDirectory("install").toFile();
        TestLauncher.onEdt(() -> {
            launcher.changeInstallationDir(target);
            return null;
        });
        // changeInstallationDir returns before the move ends, so restart is polled until
        // InstallationDir points below the target.
        TestLauncher.waitFor("the move", () -> restart().get("InstallationDir", "").startsWith(target.getPath()));
        // The files are moved, not copied: each world.dat now exists only below the target.
        assertEquals("world", new String(Files.readAllBytes(new File(target, "voidcraft/saves/world.dat").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(pack, "saves/world.dat").exists());
        assertEquals("mods world", new String(Files.readAllBytes(new File(target, "v1.7.10/saves/world.dat").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(home, "v1.7.10/saves/world.dat").exists());
        assertEquals(new File(target, "VoidLauncher"), VoidConfig.voidLauncherWorkingDirectory.getAbsoluteFile());
        assertEquals(new File(target, "voidcraft"), launcher.findModpack("VoidCraft").getWorkingDirectory());
    }

    @Test
    void moveFilesOverrideKeepsExistingTargetsBelowTheFolder() throws Exception {
        launcher();
        File from = Files.createTempDirectory("from").toFile();
        File to = Files.createTempDirectory("to").toFile();
        new File(from, "saves").mkdirs();
        new File(to, "saves").mkdirs();
        Files.write(new File(from, "saves/world.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(to, "saves/world.dat").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // A file that already exists in the target wins: "kept" is not replaced by "old".
        OSInfo.moveFilesOverride(from, to);
        assertEquals("kept", new String(Files.readAllBytes(new File(to, "saves/world.dat").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void preferencesGettersAndNodes() throws Exception {
        launcher();
        FilePreferences prefs = VoidConfig.prefs;
        prefs.putInt("Count", 5);
        assertEquals(5, prefs.getInt("Count", 0));
        prefs.putMap("Number", new HashMap<String, Object>());
        // A key that holds a map is not a string, so get returns the fallback.
        assertEquals("fallback", prefs.get("Number", "fallback"));
        prefs.put("Flag", "TRUE");
        // getBoolean reads the upper-case TRUE as true.
        assertTrue(prefs.getBoolean("Flag", false));
        prefs.putByteArray("Bytes", new byte[]{-1, 16});
        // -1 comes back as the same signed byte.
        assertEquals(-1, prefs.getByteArray("Bytes", null)[0]);
        FilePreferences child = prefs.node("Child");
        child.put("Key", "Value");
        assertTrue(prefs.nodeExists("Child"));
        assertEquals("Value", prefs.node("Child").get("Key", null));
        // node returns a new object on each call over the same stored values, while the root's own
        // name returns the root itself.
        assertNotSame(child, prefs.node("Child"));
        assertSame(prefs, prefs.node("root"));
        prefs.flush();
        // After flush, a fresh read of the file finds the child's key.
        assertEquals("Value", restart().node("Child").get("Key", null));
    }
}
