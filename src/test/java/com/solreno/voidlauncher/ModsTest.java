/*
 * Drives the Mods view of a running launcher. One launcher is started for the whole class, and the
 * tests wait until its list holds three mods. Before each test, untickAll clears the ticks and
 * rebuilds the list. click imitates a mouse click by setting the list selection, and shown and
 * ticked read back the row names and the check boxes as the renderer draws them. The Play tests
 * press the button, answer the sign-in dialog, then wait for lines that the started game prints.
 */
package com.solreno.voidlauncher;

import static com.solreno.voidlauncher.TestLauncher.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModsTest {

    /**
     * Set once in start and shared by every test and helper, so focus left by one test is still
     * there in the next; untickAll resets only the ticks and the list.
     */
    static ModInfoPanel mip;

    @BeforeAll
    static void start() throws Exception {
        mip = TestLauncher.start().mip;
        // The feed arrives in the background and the tests assert on exactly three rows, so none
        // may start before all three exist.
        waitFor("the Mods feed", () -> onEdt(() -> mip.list.getModel().getSize() == 3));
    }

    /** No ticks, whole list: as a first start shows it. */
    @BeforeEach
    void untickAll() throws Exception {
        // Empties the tick set, redraws it, stores the empty selection, then rebuilds the list as
        // at load, so ticks or a search left by an earlier test do not carry over.
        onEdt(() -> {
            mip.selected.clear();
            mip.update();
            mip.saveSelectedMods();
            mip.processModpacks(null);
            return null;
        });
    }

    @Test
    void viewFillsFromFeed() throws Exception {
        assertEquals(Arrays.asList("ClashMod", "CoolMod", "LibMod"), shown());
        // A plain click focuses a mod and shows its description with its rules.
        String description = onEdt(() -> {
            // Index 1 is CoolMod in the order asserted above; mousedown is not set here, and the
            // ticked() check below shows that this selection only focuses the row.
            mip.list.setSelectedIndex(1);
            return find(mip, JTextPane.class).getText();
        });
        assertTrue(description.contains("Adds cool things") && description.contains("Required Mods: LibMod"), description);
        assertEquals(Arrays.asList(), ticked());
        // The feed is kept for the next start.
        assertNotNull(VoidConfig.prefs.getMap("ModsMap", null));
    }

    @Test
    void playInstallsAndStartsGameWithTickedModsOnly() throws Exception {
        // The Mods view's game folder, named after its Minecraft version, under the home folder.
        File dir = new File(System.getProperty("user.home"), "v1.7.10");
        // A mod from an earlier play that is no longer ticked.
        new File(dir, "mods").mkdirs();
        new File(dir, "mods/ClashMod.jar").createNewFile();
        // CoolMod requires LibMod, so this one click ticks both, which is why two jars are
        // expected and ClashMod.jar is not.
        click("CoolMod");
        onEdt(() -> {
            mip.btnPlay.doClick();
            return null;
        });
        login("Login to play", "Tester", "", "OK");
        // The line separator ends the match, so a longer mod list that only starts with these two
        // names would not pass.
        waitForOutput("mods: CoolMod.jar,LibMod.jar" + System.lineSeparator());
        String out = output();
        assertTrue(out.contains("user: Tester") && out.contains("gameDir: " + dir.getAbsolutePath()), out);
    }

    @Test
    void playNeedsATickAndTakesTheFirstModTickedWithOneClick() throws Exception {
        // As at load: the first row is focused and selected, nothing is ticked.
        onEdt(() -> {
            // No selection plus a fresh processModpacks restores the view as it is at load.
            mip.list.clearSelection();
            mip.processModpacks(null);
            return null;
        });
        assertTrue(onEdt(() -> {
            ModPackLoading before = ModPackLoading.instance();
            mip.btnPlay.doClick();
            // The same instance before and after the press shows that Play opened no new progress
            // window.
            return before == ModPackLoading.instance();
        }), "no progress window without a tick");
        // ClashMod is the first row; click selects it twice when it is not focused, so this single
        // click ticks it.
        click("ClashMod");
        onEdt(() -> {
            mip.btnPlay.doClick();
            return null;
        });
        login("Login to play", "Tester", "", "OK");
        waitForOutput("mods: ClashMod.jar" + System.lineSeparator());
    }

    @Test
    void cancelledSignInHidesTheProgressWindow() throws Exception {
        click("ClashMod");
        onEdt(() -> {
            mip.btnPlay.doClick();
            return null;
        });
        login("Login to play", "Tester", "", "Cancel");
        // The window must actually be hidden after Cancel, not just left as it was.
        waitFor("the progress window to hide", () -> !onEdt(() -> ModPackLoading.instance().isVisible()));
    }

    @Test
    void requiredModIsTickedWithItAndUntickedAfter() throws Exception {
        click("CoolMod");
        // Ticking CoolMod pulls in its required LibMod; unticking CoolMod drops LibMod too,
        // because LibMod was not ticked by hand.
        assertEquals(Arrays.asList("CoolMod", "LibMod"), ticked());
        click("CoolMod");
        assertEquals(Arrays.asList(), ticked());
    }

    @Test
    void incompatibleModIsUntickedAndDisabled() throws Exception {
        click("CoolMod");
        // ClashMod and CoolMod exclude each other: ticking ClashMod unticks CoolMod and its
        // required LibMod, and paints CoolMod red.
        click("ClashMod");
        assertEquals(Arrays.asList("ClashMod"), ticked());
        assertEquals(Color.RED, onEdt(() -> row("CoolMod").getForeground()));
        // While CoolMod is disabled, a click on it changes nothing.
        click("CoolMod");
        assertEquals(Arrays.asList("ClashMod"), ticked());
    }

    @Test
    void searchNarrowsList() throws Exception {
        onEdt(() -> {
            JTextField search = find(mip, JTextField.class);
            // Setting the text alone does not filter; every key listener is sent a key release, as
            // typing would cause.
            search.setText("void TEAM"); // the author of two of them
            for (KeyListener l : search.getKeyListeners()) {
                l.keyReleased(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_M, 'M'));
            }
            return null;
        });
        assertEquals(Arrays.asList("CoolMod", "LibMod"), shown());
    }

    @Test
    void ticksSurviveProcessModpacks() throws Exception {
        click("LibMod"); // by hand, so it stays when CoolMod is unticked
        click("CoolMod");
        onEdt(() -> {
            // Rebuilding the list must keep the tick set rather than reset it.
            mip.processModpacks(null);
            return null;
        });
        assertEquals(Arrays.asList("CoolMod", "LibMod"), ticked());
        click("CoolMod");
        // LibMod stays because it was ticked by hand before CoolMod pulled it in.
        assertEquals(Arrays.asList("LibMod"), ticked());
    }

    /** Clicks the mod's row as a user does: a click on the focused row toggles its tick. */
    static void click(final String name) throws Exception {
        onEdt(() -> {
            int i = ((DefaultListModel) mip.list.getModel()).indexOf(mod(name));
            // With mousedown set, a selection change counts as a click. If the row is not focused,
            // the first setSelectedIndex only focuses it, and the second one lands on a focused
            // row and toggles its tick.
            mip.mousedown = true;
            if (mip.focused != mod(name)) {
                mip.list.setSelectedIndex(i);
            }
            mip.list.setSelectedIndex(i);
            // Cleared so that selection changes made later without click only focus.
            mip.mousedown = false;
            return null;
        });
    }

    /**
     * Matches by display name among getAllMods and returns null when nothing matches; click
     * compares the result by identity with the view's focused mod.
     */
    static Mod mod(String name) {
        for (Object m : mip.getAllMods()) {
            if (m.toString().equals(name)) {
                return (Mod) m;
            }
        }
        return null;
    }

    /** The row as the list draws it. */
    static JCheckBox row(String name) {
        Mod m = mod(name);
        // Asks the renderer for the row as not selected and not focused, so its tick and colour
        // come from the view's state rather than from the list selection.
        return (JCheckBox) mip.list.getCellRenderer().getListCellRendererComponent(mip.list, m,
                mip.getAllMods().indexOf(m), false, false);
    }

    static List<String> shown() throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<String>();
            for (Object m : mip.getAllMods()) {
                names.add(m.toString());
            }
            return names;
        });
    }

    /** The mods whose rows are drawn ticked. */
    static List<String> ticked() throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<String>();
            for (Object m : mip.getAllMods()) {
                if (row(m.toString()).isSelected()) {
                    names.add(m.toString());
                }
            }
            return names;
        });
    }

    /**
     * Depth-first: the component itself is checked first, then each child in order; returns null
     * when none has the type.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
