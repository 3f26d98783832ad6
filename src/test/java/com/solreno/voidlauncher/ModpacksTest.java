/*
 * Drives the launcher set up by TestLauncher and checks the Modpacks list, installing and starting
 * a pack, the game's arguments and output, MD5 failures, update offers, sign-in, ModPackList's
 * duplicate rules, picture caching and folder names. The tests share static state:
 * VoidLauncher.instance, VoidConfig.prefs, the printed output and MinecraftLauncher.exitcode,
 * which they treat as -1337 while a game still runs, so tests that start a game first wait for it
 * to differ. Output checks record the output's length as a mark before acting and then look only
 * at the text after it. Dialogs are answered from the test thread while the code under test waits
 * on the shared pool.
 */
package com.solreno.voidlauncher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The three annotated tests run first, in order 1 to 3, and the unannotated ones run after them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModpacksTest {

    @Test
    @Order(1)
    void feedBecomesTheListPinnedFirst() throws Exception {
        VoidLauncher l = TestLauncher.start();
        // Rows come in feed order while nothing is pinned.
        assertEquals(Arrays.asList("VoidCraft|Void Craft", "SkyVoid|Sky Void"), rows(l));
        ModPack sky = l.findModpack("SkyVoid");
        // togglePin replaces the list's model, so it is called on the Swing thread.
        TestLauncher.onEdt(() -> { l.togglePin(sky); return null; });
        assertEquals(Arrays.asList("SkyVoid|Sky Void", "VoidCraft|Void Craft"), rows(l));
        assertTrue(Arrays.asList(VoidConfig.prefs.get("Pinned", "").split(",")).contains("SkyVoid"));
        TestLauncher.onEdt(() -> { l.togglePin(sky); return null; });
        assertEquals(Arrays.asList("VoidCraft|Void Craft", "SkyVoid|Sky Void"), rows(l));
        assertFalse(VoidConfig.prefs.get("Pinned", "").contains("SkyVoid"));
        // Selecting a pack shows its changelog from version.txt.
        TestLauncher.onEdt(() -> { l.list.setSelectedIndex(0); return null; });
        // The changelog is fetched in the background, so the test polls the pane's text instead of
        // reading it once.
        TestLauncher.waitFor("changelog", () -> TestLauncher.onEdt(() ->
                l.changelog.getDocument().getText(0, l.changelog.getDocument().getLength())).contains("Added CoolMod"));
    }

    @Test
    @Order(2)
    void playInstallsThePackAndStartsTheGame() throws Exception {
        VoidLauncher l = TestLauncher.start();
        ModPack pack = l.findModpack("VoidCraft");
        File dir = pack.getWorkingDirectory();
        // The pack's folder is derived from its name and placed in the user's home folder.
        assertEquals(new File(System.getProperty("user.home"), "voidcraft"), dir);
        int mark = TestLauncher.output().length();
        l.play(pack, null);
        // Play asks for a sign-in first; a password is given, which the assertion on --uuid below
        // checks as an online sign-in.
        TestLauncher.login("Login to play", "Tester", "secret", "OK");
        TestLauncher.waitForOutput("mods: CoolMod.jar,LibMod.jar");
        String game = TestLauncher.output().substring(mark);
        for (String line : new String[]{"Game stand-in started", "user: Tester", "gameDir: " + dir.getAbsolutePath()}) {
            assertTrue(game.contains(line + System.lineSeparator()), line);
        }
        assertTrue(printedArgs(mark).contains("--uuid"), "online sign-in");
        // The output is read to its end after the game exits, without a closed-stream error.
        TestLauncher.waitFor("the game's exit", () -> MinecraftLauncher.exitcode != -1337);
        // Gives the output reader time to reach the end of the stream after the exit code changes.
        Thread.sleep(500);
        assertFalse(TestLauncher.output().substring(mark).contains("Stream closed"));
        for (String file : new String[]{"bin/minecraft.jar", "options.txt", "mods/CoolMod.jar", "mods/LibMod.jar",
                "config/voidcraft.cfg", "bin/lib/launchwrapper-1.12.jar", "bin/natives/liblwjgl.so"}) {
            assertTrue(new File(dir, file).isFile(), file);
        }
        // A fresh install records the server's version without asking.
        assertEquals("3", VoidConfig.prefs.get("Version.VoidCraft" + pack.ModPackVersionKey, null));
    }

    @Test
    @Order(3)
    void gameArgumentsFollowMemoryVersionAndSignIn() throws Exception {
        // Calls the launch directly, so no install or sign-in dialog is involved.
        ModPack pack = TestLauncher.start().findModpack("VoidCraft");
        String dir = pack.getWorkingDirectory().getAbsolutePath();
        MinecraftLogin online = new MinecraftLogin();
        online.accessToken = "token";
        online.uuid = "id";
        online.ingameName = "Alex";
        // 1710 stands for version 1.7.10, and "6GB" is turned into 6 × 1024 = 6144 MB for -Xmx.
        List<String> args = launch(online, pack, 1710, "6GB", "play.example");
        assertTrue(args.containsAll(Arrays.asList("-Xms1024M", "-Xmx6144M", "-Dvoidlauncher.server=play.example")), args.toString());
        assertEquals(Arrays.asList("net.minecraft.launchwrapper.Launch", "--username", "Alex", "--accessToken", "token",
                "--uuid", "id", "--version", "1.7.10", "--assetIndex", "1.7.10", "--tweakClass",
                "cpw.mods.fml.common.launcher.FMLTweaker", "--gameDir", dir, "--assetsDir", dir + File.separator + "assets"),
                args.subList(args.indexOf("net.minecraft.launchwrapper.Launch"), args.size()));

        MinecraftLogin offline = new MinecraftLogin();
        offline.accessToken = "offline";
        offline.ingameName = "Steve";
        args = launch(offline, pack, 180, "1GB", null);
        // 1 GB is raised to 4 GB on 64-bit Java, and to 1222 MB otherwise.
        assertTrue(args.containsAll(Arrays.asList("-Xms1024M", "-Xmx" + (VoidLauncher.is64bit() ? 4096 : 1222) + "M")), args.toString());
        assertFalse(args.toString().contains("voidlauncher.server"));
        // The offline sign-in passes "null" as the access token, adds no --uuid, and version 180
        // gives 1.8 with the newer tweaker class.
        assertEquals(Arrays.asList("--username", "Steve", "--accessToken", "null", "--version", "1.8", "--assetIndex", "1.8",
                "--tweakClass", "net.minecraftforge.fml.common.launcher.FMLTweaker"),
                args.subList(args.indexOf("--username"), args.indexOf("--gameDir")));
    }

    @Test
    void linesAlreadyReadArePrintedWhileTheGameRuns() throws Exception {
        TestLauncher.start();
        // Waits so the reader started below does not overlap another test's game.
        TestLauncher.waitFor("the last game to end", () -> MinecraftLauncher.exitcode != -1337);
        // The game writes two lines at once and keeps running.
        Process game = new ProcessBuilder("sh", "-c", "printf 'first game line\\nsecond game line\\n'; exec sleep 120").start();
        try {
            MinecraftLauncher.exitcode = -1337;
            VoidLauncher.shared.execute(new ProcessOutputReader(game));
            TestLauncher.waitForOutput("second game line");
        } finally {
            // The sleeping process is killed even when the wait fails.
            game.destroy();
        }
    }

    @Test
    void aDownloadWithTheWrongMd5IsDeletedAndPlayStops() throws Exception {
        VoidLauncher l = TestLauncher.start();
        ModPack good = l.findModpack("VoidCraft");
        // Copies VoidCraft's links but gives the pack its own key and checksum.
        ModPack bad = new ModPack(good.MinecraftVersionKey, good.MainMinecraftURL, "00000000000000000000000000000000", "BadCraft",
                "", good.ModPackImage, good.ModPackVersion, new ConcurrentHashMap<String, Object>(), good.librariesLink,
                good.nativesLink, new String[0], "Bad Craft");
        l.play(bad, null);
        assertEquals("Could not start Bad Craft: MD5 check failed for VoidCraft.zip", answer("Message", "OK"));
        assertFalse(new File(VoidLauncher.getWorkingDirectory(), "downloads/BadCraft/VoidCraft.zip").exists());
        assertFalse(new File(bad.getWorkingDirectory(), "bin").exists());
        // Waits for the failed Play to finish so it cannot affect the next test.
        TestLauncher.waitFor("the Play to end", () -> Downloader.instances.isEmpty());
    }

    @Test
    void anUpdateIsOfferedOnlyWhenTheServersVersionDiffers() throws Exception {
        ModPack pack = TestLauncher.start().findModpack("SkyVoid");
        String key = "Version.SkyVoid" + pack.ModPackVersionKey;
        VoidConfig.prefs.put(key, "1");
        // updateAvailable may open dialogs and block, so it runs on the shared pool; with the
        // stored version equal to the server's, it returns without asking.
        assertFalse(VoidLauncher.shared.submit(() -> pack.updateAvailable(false)).get(30, TimeUnit.SECONDS));

        VoidConfig.prefs.put(key, "0");
        Future<Boolean> update = VoidLauncher.shared.submit(() -> pack.updateAvailable(false));
        // The offer lists the server's changelog, and answering Yes leads to the backup question.
        String offer = answer("Update Available", "Yes");
        assertTrue(offer.contains("- First beta island<br>- Fixed falling into the void"), offer);
        assertEquals("Would you like to backup?", answer("Select an Option", "No"));
        assertTrue(update.get(30, TimeUnit.SECONDS));
        // Accepting the update stores the server's version under the same key.
        assertEquals("1", VoidConfig.prefs.get(key, null));
    }

    @Test
    void anEmptyUsernameIsRefusedAndAnEmptyPasswordSignsInOffline() throws Exception {
        TestLauncher.start();
        // login blocks on its dialogs, so it runs on the shared pool while the test answers them.
        Future<MinecraftLogin> signIn = VoidLauncher.shared.submit(() -> MinecraftLogin.login("test"));
        // An empty username shows a message and then asks again.
        TestLauncher.login("Login to test", "", "", "OK");
        assertEquals("Please enter a username.", answer("Message", "OK"));
        TestLauncher.login("Login to test", "Steve", "", "OK");
        MinecraftLogin login = signIn.get(30, TimeUnit.SECONDS);
        // An empty password signs in offline: the token is "offline" and there is no uuid.
        assertEquals(Arrays.asList("offline", "Steve", null), Arrays.asList(login.accessToken, login.ingameName, login.uuid));
        assertEquals("Steve", VoidConfig.prefs.get("Username", null));
    }

    @Test
    void listKeepsOnePackPerNameVersionAndMinecraftVersion() throws Exception {
        TestLauncher.start();
        ModPack a = pack("VoidCraft", "1v1.0");
        ModPack newer = pack("VoidCraft", "1v1.1");
        ModPackList list = new ModPackList();
        assertTrue(list.add(a));
        // Leading digits of the version are not part of a pack's identity.
        assertFalse(list.add(pack("VoidCraft", "2v1.0")));
        assertFalse(list.add(null));
        assertFalse(list.addAll(Arrays.asList(null, pack("VoidCraft", "1v1.0"))));
        // addAll returns true because the newer version is added, even though the first entry is a
        // duplicate.
        assertTrue(list.addAll(Arrays.asList(pack("VoidCraft", "1v1.0"), newer)));
        assertEquals(2, list.size());
        assertSame(newer, list.get(1));
    }

    @Test
    void aCachedPictureTheReaderCannotReadIsFetchedAgain() throws Exception {
        ModPack pack = TestLauncher.start().findModpack("SkyVoid");
        // Slot 0 of the pack's picture cache is filled with bytes ImageIO cannot read.
        File cache = pack.getCache(0);
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        FadingImageCanvas canvas = new FadingImageCanvas(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), 1f);
        canvas.setIcon(Arrays.asList(new URL(pack.ModPackImage).toURI()), pack, canvas);
        // Passes once setIcon has fetched the picture again and overwritten the unreadable file.
        TestLauncher.waitFor("the picture fetched again", () -> ImageIO.read(cache) != null);
    }

    @Test
    void folderNameDropsEachSignWithTheLetterAfterIt() throws Exception {
        TestLauncher.start();
        // Both '-' and the 'C' after it are dropped and the rest is lowercased, while the space
        // stays.
        assertEquals("voidraft 2", pack("Void-Craft 2", "1v1.0").workingDirectoryVariable());
    }

    /**
     * Builds a pack for list and folder-name tests with VoidCraft's download address, no MD5 and
     * no library links.
     */
    static ModPack pack(String key, String version) throws Exception {
        return new ModPack("v1.7.10", VoidLauncher.instance.findModpack("VoidCraft").MainMinecraftURL, null, key, "", "",
                version, new ConcurrentHashMap<String, Object>(), null, null, new String[0], key);
    }

    static List<String> rows(VoidLauncher l) throws Exception {
        // The model is read on the Swing thread; each row is the pack's key and display name
        // joined by "|".
        return TestLauncher.onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < l.list.getModel().getSize(); i++) {
                ModPack p = (ModPack) l.list.getModel().getElementAt(i);
                rows.add(p.ModPackNameKey + "|" + p.ModPackDisplayName);
            }
            return rows;
        });
    }

    /** Presses the button of the option dialog with this title and gives its message. */
    static String answer(String title, String button) throws Exception {
        JDialog dialog = TestLauncher.dialog(title);
        return TestLauncher.onEdt(() -> {
            // The option pane is the first component of the dialog's content pane; its message is
            // read before pressing closes the dialog.
            Object message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
            TestLauncher.press(dialog.getContentPane(), button);
            return String.valueOf(message);
        });
    }

    /** Starts the game as the Play does once installed, after the last game ended, and gives its printed arguments. */
    static List<String> launch(MinecraftLogin login, ModPack pack, int version, String memory, String server) throws Exception {
        TestLauncher.waitFor("the last game to end", () -> MinecraftLauncher.exitcode != -1337);
        // Changing the combo box fires its listener, which saves MaxMemory before the launch reads
        // it.
        TestLauncher.onEdt(() -> { VoidLauncher.instance.cbMaxMem.setSelectedItem(memory); return null; });
        int mark = TestLauncher.output().length();
        MinecraftLauncher.launchMinecraft(login, pack, version, null, server);
        return printedArgs(mark);
    }

    static List<String> printedArgs(int mark) {
        for (String line : TestLauncher.output().substring(mark).split("\\R")) {
            // The argument list is printed as a Java list, starting with "[" and holding -Xmx; the
            // first such line after the mark is used.
            if (line.startsWith("[") && line.contains("-Xmx")) {
                // Strips the brackets and splits on ", " to get the arguments back in order.
                return Arrays.asList(line.substring(1, line.length() - 1).split(", "));
            }
        }
        // fail throws, so nothing is returned; its generic type only lets the call stand in a
        // return.
        return fail("no argument list printed");
    }
}
