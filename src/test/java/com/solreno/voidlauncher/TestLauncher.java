package com.solreno.voidlauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Starts the launcher in the test's JVM the way Start does, in a fresh user.home, and answers its
 * dialogs. Everything printed to System.out and System.err, the game's output included, is kept
 * in out.
 */
final class TestLauncher {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static VoidLauncher start() throws Exception {
        return start(Files.createTempDirectory("home").toFile());
    }

    static synchronized VoidLauncher start(File home) throws Exception {
        if (VoidLauncher.instance == null) {
            System.setProperty("user.home", home.getAbsolutePath());
            System.setOut(keep(System.out));
            System.setErr(keep(System.err));
            Start.args = new String[0];
            VoidLauncher.main(null);
        }
        return VoidLauncher.instance;
    }

    /** Writes to the console and keeps a copy in out. */
    static PrintStream keep(final PrintStream console) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true);
    }

    static String output() {
        synchronized (out) {
            return out.toString();
        }
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        EventQueue.invokeLater(future);
        return future.get();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "\n" + output());
    }

    static void waitForOutput(final String text) throws Exception {
        waitFor("output " + text, new Condition() {
            public boolean holds() {
                return output().contains(text);
            }
        });
    }

    /**
     * The showing dialog with this title, once JOptionPane has reset its answer (it does so when
     * the dialog is shown, after isShowing already holds).
     */
    static JDialog dialog(final String title) throws Exception {
        final JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, new Condition() {
            public boolean holds() {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                        found[0] = (JDialog) window;
                        return true;
                    }
                }
                return false;
            }
        });
        Thread.sleep(500);
        return found[0];
    }

    /**
     * Fills the sign-in dialog with this title and presses the button named answer ("OK" or
     * "Cancel").
     */
    static void login(String title, final String username, final String password, final String answer) throws Exception {
        final JDialog dialog = dialog(title);
        onEdt(new Callable<Void>() {
            public Void call() {
                fill(dialog.getContentPane(), username, password);
                press(dialog.getContentPane(), answer);
                return null;
            }
        });
    }

    static void fill(Container container, String username, String password) {
        for (Component c : container.getComponents()) {
            if (c instanceof JPasswordField) {
                ((JPasswordField) c).setText(password);
            } else if (c instanceof JTextField) {
                ((JTextField) c).setText(username);
            } else if (c instanceof Container) {
                fill((Container) c, username, password);
            }
        }
    }

    /**
     * Clicks the first button below the container whose text is the given one.
     */
    static boolean press(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText().trim())) {
                ((AbstractButton) c).doClick();
                return true;
            }
            if (c instanceof Container && press((Container) c, text)) {
                return true;
            }
        }
        return false;
    }
}
