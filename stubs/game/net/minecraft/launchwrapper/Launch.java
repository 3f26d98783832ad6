// Stand-in for the game (not the real game): the launcher starts it like the game's main class.
// It prints what it was started with (user, version, game folder, server, files in mods/) and
// exits 0. stubs/server.py compiles it into the minecraft.jar that the fixture packs carry in bin/.
package net.minecraft.launchwrapper;

import java.io.File;
import java.util.Arrays;

public class Launch {
    public static void main(String[] args) {
        String gameDir = arg(args, "--gameDir");
        System.out.println("Game stand-in started");
        System.out.println("user: " + arg(args, "--username"));
        System.out.println("version: " + arg(args, "--version"));
        System.out.println("gameDir: " + gameDir);
        System.out.println("server: " + System.getProperty("voidlauncher.server"));
        System.out.println("mods: " + mods(gameDir));
        System.exit(0);
    }

    private static String arg(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return null;
    }

    private static String mods(String gameDir) {
        if (gameDir == null) {
            return "none";
        }
        File[] files = new File(gameDir, "mods").listFiles();
        if (files == null) {
            return "none";
        }
        StringBuilder names = new StringBuilder();
        String[] sorted = new String[files.length];
        int count = 0;
        for (File file : files) {
            if (file.isFile()) {
                sorted[count++] = file.getName();
            }
        }
        sorted = Arrays.copyOf(sorted, count);
        Arrays.sort(sorted);
        for (String name : sorted) {
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(name);
        }
        return count == 0 ? "none" : names.toString();
    }
}
