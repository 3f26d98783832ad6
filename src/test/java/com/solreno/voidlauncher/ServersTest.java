package com.solreno.voidlauncher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServersTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static ServersPanel view;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("servers").toString());
        // The game's output reaches System.out through ProcessOutputPrinter; keep a copy of it.
        System.setOut(new PrintStream(new FilterOutputStream(System.out) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                out.write(b);
            }
        }, true));
        VoidLauncher.main(null);
        view = await(() -> VoidLauncher.instance == null ? null : all(VoidLauncher.instance, ServersPanel.class).get(0), 60);
        await(() -> VoidLauncher.instance.findModpack("VoidCraft"), 60);
    }

    @Test
    void viewFillsFromFeedIntoGroups() throws Exception {
        JComboBox groups = await(() -> all(view, JComboBox.class).get(0).getItemCount() == 2 ? all(view, JComboBox.class).get(0) : null, 60);
        Map<String, String> rows = new HashMap<>();
        rows.put("Official Modpack Servers", "Void Craft Server|IP: play.voidcraft.example|The official Void Craft server|Play|Download");
        rows.put("WIP Servers", "Sky Void Creative|IP: sky.voidcraft.example|Work in progress creative world");
        // The first group is the one shown once the feed is in; the other is shown when chosen.
        for (int i = 0; i < 2; i++) {
            String group = (String) groups.getItemAt(i);
            assertEquals(rows.get(group), onEdt(() -> { groups.setSelectedItem(group); return rowText(); }), group);
        }
        // The map is kept in prefs, and the next start builds its groups from it before any download.
        assertEquals(view.XMLToMapping, await(() -> VoidConfig.prefs.getMap("ServersMap", null), 30));
        assertEquals(new HashSet<>(Arrays.asList("OFFICIAL", "WIP")), onEdt(() -> new HashSet<>(new ServersPanel().mappings.keySet())));
    }

    @Test
    void playOnServerStartsGameWithItsAddress() throws Exception {
        JButton play = await(() -> {
            all(view, JComboBox.class).get(0).setSelectedItem("Official Modpack Servers");
            for (JButton b : all(view.panel, JButton.class)) {
                if (b.getText().equals("Play")) return b;
            }
            return null;
        }, 60);
        EventQueue.invokeLater(play::doClick);
        JDialog signIn = await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().toLowerCase().contains("play")) return (JDialog) w;
            }
            return null;
        }, 180);
        onEdt(() -> {
            for (JTextField f : all(signIn, JTextField.class)) {
                if (!(f instanceof JPasswordField)) f.setText("Tester");
            }
            for (JButton b : all(signIn, JButton.class)) {
                if (b.getText().equals("OK")) b.doClick();
            }
            return null;
        });
        await(() -> out.toString().contains("server: play.voidcraft.example") ? true : null, 180);
    }

    @Test
    void flagsPickTheGroupsAndUnflaggedIsOfficial() throws Exception {
        Map<String, List<Server>> groups = process(map(
                "a", map("URL", "A/a.zip", "Description", "Name:A%nflags:WIP,VANILLA"),
                "b", map("URL", "B/b.zip", "Description", "Name:B%nid:VoidCraft")));
        assertEquals(new HashSet<>(Arrays.asList("OFFICIAL", "WIP", "VANILLA")), groups.keySet());
        assertEquals(" A", groups.get("WIP").get(0).name);
        assertEquals(" A", groups.get("VANILLA").get(0).name);
        Server b = groups.get("OFFICIAL").get(0);
        assertEquals("VoidCraft", b.modpack.ModPackNameKey);
        assertEquals(b.modpack.ModPackDescription, b.description);
        assertEquals("https://downloads.launcher.example/Servers/B/Image.png", b.image);
    }

    @Test
    void nodownloadAndUnknownIdGiveARowWithoutButtons() throws Exception {
        Server c = process(map("c", map("URL", "C/c.zip",
                "Description", "Name:C%nIP:c.example%nid:NoSuchPack%nnodownload:true"))).get("OFFICIAL").get(0);
        assertNull(c.url);
        assertNull(c.modpack);
        assertEquals("  IP: c.example", c.ip);
        assertTrue(onEdt(() -> all(new ServerEntry(c), JButton.class)).isEmpty());
    }

    @Test
    void twoWayHashMapReadsBothWays() {
        TwoWayHashMap m = new TwoWayHashMap();
        m.put("WIP", "WIP Servers");
        assertEquals("WIP Servers", m.get("WIP"));
        assertEquals("WIP", m.get("WIP Servers"));
    }

    static Map<String, List<Server>> process(Map list) throws Exception {
        return onEdt(() -> {
            ServersPanel p = new ServersPanel();
            p.XMLToMapping = map("Main", map("Servers", map("List", list)));
            p.processServers();
            return new HashMap<>(p.mappings);
        });
    }

    static Map map(Object... kv) {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String rowText() {
        StringJoiner text = new StringJoiner("|");
        for (Component c : all(view.panel, JComponent.class)) {
            String s = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JButton ? ((JButton) c).getText() : null;
            if (s != null && !s.trim().isEmpty()) text.add(s.trim());
        }
        return text.toString();
    }

    static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
        }
        return found;
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] result = new Object[2];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        if (result[1] != null) throw (Exception) result[1];
        return (T) result[0];
    }

    /** Runs the probe on the event queue until it gives a value. */
    static <T> T await(Callable<T> probe, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try {
                T value = onEdt(probe);
                if (value != null) return value;
            } catch (Exception notYet) {
            }
        }
        return fail("nothing after " + seconds + " s");
    }
}
