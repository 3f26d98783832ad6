/*
 * Tests for startup, argument parsing, event-thread calls and progress updates. Start.parameters,
 * Start.args and VoidLauncher.instance are static, so each test that depends on them resets or
 * reads them directly. The relaunch test runs the built launcher jar in a separate JVM whose
 * user.home is a temporary folder, then reads what a probe jar recorded.
 */
package com.solreno.voidlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startInACustomFolderShowsTheMainWindow() throws Exception {
        // The temporary folder is passed as --gameband_dir; the assertions below expect the
        // launcher's files under dir/VoidLauncher and pack folders directly under dir.
        final File dir = Files.createTempDirectory("gameband").toFile();
        // Cleared so that values parsed by an earlier test do not carry into this start.
        Start.parameters.clear();
        Start.main2(new String[]{"--gameband_dir=" + dir});
        final VoidLauncher launcher = VoidLauncher.instance;
        assertTrue(TestLauncher.onEdt(() -> launcher.isShowing()));
        List<String> views = TestLauncher.onEdt(() -> {
            List<String> names = new ArrayList<String>();
            // Expects the first component of the content pane to hold only radio buttons; any
            // other component makes the cast fail.
            for (Component c : ((java.awt.Container) launcher.getContentPane().getComponent(0)).getComponents()) {
                names.add(((JRadioButton) c).getText());
            }
            return names;
        });
        assertEquals("[Home, Modpacks, Mods, Servers, Settings]", views.toString());
        assertTrue(launcher.rdbtnHome.isSelected());
        assertEquals(new File(dir, "VoidLauncher"), VoidLauncher.getWorkingDirectory().getAbsoluteFile());
        assertTrue(new File(dir, "VoidLauncher/settings.json").exists());
        assertEquals(new File(dir, "voidcraft"), launcher.findModpack("VoidCraft").getWorkingDirectory());
        // Expects the folder path plus a trailing separator, e.g. /tmp/gameband123/v1.7.10/.
        assertEquals(dir + File.separator + "v1.7.10" + File.separator, OSInfo.getModPackWorkingDirectory("v1.7.10"));
    }

    @Test
    void aNewerJarNamedInJarversionIsStartedWithSkip() throws Exception {
        File home = Files.createTempDirectory("relaunch").toFile();
        File folder = new File(home, "VoidLauncher");
        folder.mkdirs();
        // jarversion names the jar to start, with a trailing newline after the name.
        Files.write(new File(folder, "jarversion").toPath(), "VoidLauncher9.0.0.jar\n".getBytes(StandardCharsets.UTF_8));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest's main class is RelaunchProbe, so running this jar records what it was
        // started with rather than starting a launcher.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, RelaunchProbe.class.getName());
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "VoidLauncher9.0.0.jar")), manifest);
        // The entry path is the class name with dots turned into slashes, e.g.
        // com/solreno/voidlauncher/RelaunchProbe.class.
        jar.putNextEntry(new JarEntry(RelaunchProbe.class.getName().replace('.', '/') + ".class"));
        jar.write(Files.readAllBytes(Paths.get(RelaunchProbe.class.getResource("RelaunchProbe.class").toURI())));
        jar.close();

        // Needs the packaged launcher jar in target/ before the test runs; -Duser.home points the
        // child at the prepared folder.
        Process process = new ProcessBuilder(VoidConfig.getJavaCommand(), "-Duser.home=" + home, "-jar",
                new File("target/VoidLauncher" + VoidLauncher.VERSION + ".jar").getAbsolutePath(), "--debug")
                .directory(home).inheritIO().start();
        // waitFor returns false if the launcher has not exited within 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        File written = new File(home, "probe.txt");
        // probe.txt can appear after the launcher exits, so it is polled up to 100 times 100 ms,
        // about 10 seconds.
        for (int i = 0; i < 100 && !written.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        // The probe must have received "skip" first, followed by the launcher's own arguments.
        assertEquals("[skip, --debug]", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void argumentsAreParsedIntoFlagsAndValues() {
        Start.parameters.clear();
        Start.args = new String[]{"skip", "--gameband_dir=/x", "a=b=c", "-v"};
        assertTrue(Start.argsContainsFlag("skip"));
        // "skip" has no '=', so it is a flag without a value.
        assertNull(Start.getVal("skip"));
        // The leading "--" is not part of the name.
        assertEquals("/x", Start.getVal("gameband_dir"));
        // "a=b=c" yields "b": the value stops at the second '='.
        assertEquals("b", Start.getVal("a"));
        // A single dash also marks a flag.
        assertTrue(Start.argsContainsFlag("v"));
        // A name that is only the start of gameband_dir is not found.
        assertFalse(Start.argsContainsFlag("gameband"));
    }

    @Test
    void runAndWaitSyncReturnsOnceTheTaskRanAndPassesOnItsFailure() throws Exception {
        // One-element arrays let the lambdas change a value that the test then reads.
        final int[] ran = new int[1];
        long start = System.nanoTime();
        for (int i = 1; i <= 5; i++) {
            JavaSwingRunLaterQueue.runAndWaitSync(() -> ran[0]++);
            assertEquals(i, ran[0]);
        }
        // The five calls together must finish within two seconds.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        // On the event thread itself the task has run when the call returns.
        assertTrue(TestLauncher.onEdt(() -> {
            final boolean[] done = new boolean[1];
            // Called from the event thread itself, the call must run the task before returning.
            JavaSwingRunLaterQueue.runAndWaitSync(() -> done[0] = true);
            return done[0];
        }));
        // An exception thrown by the task reaches the caller wrapped in InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> JavaSwingRunLaterQueue.runAndWaitSync(() -> {
            throw new IllegalStateException("task failed");
        }));
    }

    @Test
    void progressbarUpdaterSetsTextMaximumValueOrIndeterminate() throws Exception {
        final ModPackLoading loading = TestLauncher.onEdt(() -> new ModPackLoading(null));
        TestLauncher.onEdt(() -> {
            // The first updater sets the label text and, with true, a maximum of 200; the second
            // has null text and sets the value to 50.
            new ProgressbarUpdater("Downloading", true, 200).run();
            new ProgressbarUpdater(null, false, 50).run();
            return null;
        });
        // The null text of the second updater left the label unchanged.
        assertEquals("Downloading", loading.jLabel1.getText());
        assertEquals(200, loading.jProgressBar1.getMaximum());
        assertEquals(50, loading.jProgressBar1.getValue());
        assertFalse(loading.jProgressBar1.isIndeterminate());
        TestLauncher.onEdt(() -> {
            // A value of -1 turns the bar indeterminate and keeps the value of 50.
            new ProgressbarUpdater(null, false, -1).run();
            return null;
        });
        assertTrue(loading.jProgressBar1.isIndeterminate());
        assertEquals(50, loading.jProgressBar1.getValue());
    }
}
