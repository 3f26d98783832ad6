/*
 * Tests for self-update: the offer shown at start with its changelog, installing a newer jar and
 * restarting into it, and the version comparison. The launcher is started once per JVM through
 * TestLauncher.start, so both dialog and install tests share one instance.
 */
package com.solreno.voidlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

class UpdateTest {

    @Test
    void theCheckAtStartOffersTheNewerReleaseWithItsChangelog() throws Exception {
        // Starts the launcher only if no instance exists yet; the update dialog comes from its
        // start.
        TestLauncher.start();
        final JDialog dialog = TestLauncher.dialog("Update Available!");
        int rows = TestLauncher.onEdt(() -> {
            for (java.awt.Component c : dialog.getContentPane().getComponents()) {
                if (c instanceof JScrollPane) {
                    // Counts the rows in the model of the list that is the scroll pane's view.
                    return ((JList) ((JScrollPane) c).getViewport().getView()).getModel().getSize();
                }
            }
            // Returns -1 when there is no scroll pane, which fails the assertion below.
            return -1;
        });
        assertEquals(3, rows);
    }

    @Test
    @SuppressWarnings("removal")
    void installDownloadsTheJarNamesItInJarversionAndRestartsIntoIt() throws Exception {
        TestLauncher.start();
        // Turns System.exit into a SecurityException so the restart cannot end the test JVM; every
        // other permission is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            VoidLauncher.update(true, new String[]{"--debug"});
        } finally {
            // Removed in finally so later tests and JUnit can exit normally.
            System.setSecurityManager(null);
        }
        File folder = VoidLauncher.getWorkingDirectory();
        // A length over 1000 bytes shows that a real jar was downloaded.
        assertTrue(new File(folder, "VoidLauncher1.0.1.jar").length() > 1000);
        List<String> jarversion = Files.readAllLines(new File(folder, "jarversion").toPath());
        assertEquals("VoidLauncher1.0.1.jar", jarversion.get(0));
        // Finds the child process whose command line names the new jar; get() throws if there is
        // none.
        ProcessHandle child = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("VoidLauncher1.0.1.jar")).findFirst().get();
        List<String> arguments = Arrays.asList(child.info().arguments().orElse(new String[0]));
        // Killed so the restarted launcher does not outlive the test.
        child.destroyForcibly();
        assertEquals(Arrays.asList("skip", "--debug"), arguments.subList(arguments.size() - 2, arguments.size()));
    }

    @Test
    void onlyANumericallyNewerReleaseUpdates() {
        // 1.0.10 counts as newer, so the parts are compared as numbers, not as text.
        assertTrue(VoidLauncher.isNewer("VoidLauncher1.0.10.jar"));
        assertFalse(VoidLauncher.isNewer("VoidLauncher" + VoidLauncher.VERSION + ".jar"));
        assertFalse(VoidLauncher.isNewer("VoidLauncher1.0.jar"));
        assertFalse(VoidLauncher.isNewer("VoidLauncher0.9.9.jar"));
        // A part that is not a number makes the comparison throw.
        assertThrows(NumberFormatException.class, () -> VoidLauncher.isNewer("VoidLauncher1.x.1.jar"));
    }
}
