/*
 * Tests the Servers view. The first, ordered test reads the groups shown by a started launcher,
 * and one test plays on a server through the sign-in dialog. The rest feed hand-made maps into a
 * fresh ServersPanel and inspect the groups that processServers builds. Each description holds
 * key:value lines separated by %n: unflagged servers land in OFFICIAL, flagged servers land in
 * every group they list, and id and nodownload decide which buttons a row gets.
 */
package com.solreno.voidlauncher;

import static com.solreno.voidlauncher.TestLauncher.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServersTest {

    /**
     * The first ServersPanel in the launcher's component tree.
     */
    static ServersPanel view;

    @BeforeAll
    static void start() throws Exception {
        TestLauncher.start();
        view = onEdt(() -> all(VoidLauncher.instance, ServersPanel.class).get(0));
    }

    @Test
    @Order(1) // before another test changes the group
    void viewFillsFromFeedIntoGroups() throws Exception {
        JComboBox groups = onEdt(() -> all(view, JComboBox.class).get(0));
        // Two groups once the feed has been read.
        TestLauncher.waitFor("the Servers feed", () -> onEdt(groups::getItemCount) == 2);
        Map<String, String> rows = new HashMap<>();
        rows.put("Official Modpack Servers", "Void Craft Server|IP: play.voidcraft.example|The official Void Craft server|Play|Download");
        rows.put("WIP Servers", "Sky Void Creative|IP: sky.voidcraft.example|Work in progress creative world");
        // The first group is the one shown once the feed is in; the other is shown when chosen.
        for (String group : onEdt(() -> Arrays.asList((String) groups.getItemAt(0), (String) groups.getItemAt(1)))) {
            // Each group's labels and button texts, trimmed and joined by '|'; only the official
            // server has Play and Download.
            assertEquals(rows.get(group), onEdt(() -> { groups.setSelectedItem(group); return rowText(); }), group);
        }
        // The map is kept in prefs, and the next start builds its groups from it before any download.
        TestLauncher.waitFor("the cached map", () -> view.XMLToMapping.equals(VoidConfig.prefs.getMap("ServersMap", null)));
        // mappings is keyed by flag names, while the combo box shows the display names that
        // TwoWayHashMap pairs with them.
        assertEquals(new HashSet<>(Arrays.asList("OFFICIAL", "WIP")), onEdt(() -> new HashSet<>(new ServersPanel().mappings.keySet())));
    }

    @Test
    void playOnServerStartsGameWithItsAddress() throws Exception {
        // The group is selected and Play pressed together, retried until press finds a Play button
        // among the rows.
        TestLauncher.waitFor("the Play button", () -> onEdt(() -> {
            all(view, JComboBox.class).get(0).setSelectedItem("Official Modpack Servers");
            return TestLauncher.press(view.panel, "Play");
        }));
        TestLauncher.login("Login to play", "Tester", "", "OK");
        TestLauncher.waitForOutput("server: play.voidcraft.example");
    }

    @Test
    void flagsPickTheGroupsAndUnflaggedIsOfficial() throws Exception {
        Map<String, List<Server>> groups = process(map(
                "a", map("URL", "A/a.zip", "Description", "Name:A%nflags:WIP,VANILLA"),
                "b", map("URL", "B/b.zip", "Description", "Name:B%nid:VoidCraft")));
        assertEquals(new HashSet<>(Arrays.asList("OFFICIAL", "WIP", "VANILLA")), groups.keySet());
        // The name comes back with one leading space: " A" from Name:A.
        assertEquals(" A", groups.get("WIP").get(0).name);
        assertEquals(" A", groups.get("VANILLA").get(0).name);
        Server b = groups.get("OFFICIAL").get(0);
        // id picks the modpack, and the server takes that modpack's description; the image address
        // is built from the folder of URL (B) followed by Image.png.
        assertEquals("VoidCraft", b.modpack.ModPackNameKey);
        assertEquals(b.modpack.ModPackDescription, b.description);
        assertEquals("https://downloads.launcher.example/Servers/B/Image.png", b.image);
    }

    @Test
    void aServerIsListedInEachOfItsGroups() throws Exception {
        Map<String, List<Server>> groups = process(map(
                "a", map("URL", "A/a.zip", "Description", "Name:A%nflags:WIP"),
                "b", map("URL", "B/b.zip", "Description", "Name:B%nflags:WIP,VANILLA"),
                "c", map("URL", "C/c.zip", "Description", "Name:C%nflags:VANILLA, WIP")));
        // C has a space after its comma and still lands in both groups; every server has flags
        // here, so there is no OFFICIAL group.
        assertEquals(new HashSet<>(Arrays.asList("WIP", "VANILLA")), groups.keySet());
        assertEquals(new HashSet<>(Arrays.asList(" A", " B", " C")), names(groups.get("WIP")));
        assertEquals(new HashSet<>(Arrays.asList(" B", " C")), names(groups.get("VANILLA")));
    }

    @Test
    void valuesMayHoldColons() throws Exception {
        Server d = process(map("d", map("URL", "D/d.zip",
                "Description", "Name:D%nDescription:Rules: be nice%nIP:d.example:25565"))).get("OFFICIAL").get(0);
        // Only the first colon separates key from value, so the description keeps "Rules: be nice"
        // and the IP keeps its port; ip is prefixed with two spaces and "IP: ".
        assertEquals(" D", d.name);
        assertEquals("Rules: be nice", d.description);
        assertEquals("  IP: d.example:25565", d.ip);
    }

    @Test
    void nodownloadAndUnknownIdGiveARowWithoutButtons() throws Exception {
        Server c = process(map("c", map("URL", "C/c.zip",
                "Description", "Name:C%nIP:c.example%nid:NoSuchPack%nnodownload:true"))).get("OFFICIAL").get(0);
        // nodownload leaves url null and an unknown id leaves modpack null; the ServerEntry built
        // from it then has no buttons.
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
        // Either side of a pair finds the other.
        assertEquals("WIP", m.get("WIP Servers"));
    }

    static Map<String, List<Server>> process(Map list) throws Exception {
        return onEdt(() -> {
            ServersPanel p = new ServersPanel();
            // Nests the list as Main, then Servers, then List, the shape processServers reads;
            // mappings is copied before the panel is dropped.
            p.XMLToMapping = map("Main", map("Servers", map("List", list)));
            p.processServers();
            return new HashMap<>(p.mappings);
        });
    }

    static Set<String> names(List<Server> servers) {
        Set<String> names = new HashSet<>();
        for (Server s : servers) names.add(s.name);
        return names;
    }

    static Map map(Object... kv) {
        Map m = new HashMap();
        // Alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String rowText() {
        StringJoiner text = new StringJoiner("|");
        // Visits the view's rows in tree order, so the joined text follows the on-screen order of
        // labels and buttons.
        for (JComponent c : all(view.panel, JComponent.class)) {
            String s = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JButton ? ((JButton) c).getText() : null;
            if (s != null && !s.trim().isEmpty()) text.add(s.trim());
        }
        return text.toString();
    }

    static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first; the component itself is listed before its children.
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
        }
        return found;
    }
}
