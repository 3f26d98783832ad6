package com.solreno.voidlauncher;

import java.io.File;

/**
 * The launcher's settings and the folders they live in. prefs is read from settings.json in the
 * launcher folder when this class loads, and its sync fills the three folders below.
 */
public class VoidConfig {

    public static File oldVoidLauncherWorkingDirectory;
    public static File saveFile;
    public static File voidLauncherWorkingDirectory;
    public static final FilePreferences prefs = new FilePreferences();

    /**
     * Java 8 and newer have no PermGen, so the PermGen fix does not apply.
     */
    public static final boolean isJava8 = !System.getProperty("java.specification.version").startsWith("1.")
            || System.getProperty("java.specification.version").compareTo("1.8") >= 0;

    public static String getJavaCommand() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator
                + (OSInfo.getPlatform() == OSInfo.OS.WINDOWS ? "javaw.exe" : "java");
    }

    /**
     * Remembers the pack as the last one played; the Modpacks view selects it at the next start.
     */
    public static void applySuccessfulModpack(ILaunchable launched) {
        if (launched instanceof ModPack) {
            prefs.put("LastModpack", ((ModPack) launched).ModPackNameKey);
            try {
                prefs.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks an incomplete install. The Mods view reinstalls at its next Play; a ModPack is
     * reinstalled by the caller right away.
     */
    public static void applyPendingInstall(ILaunchable launched) {
        if (launched instanceof Mod) {
            VoidLauncher.instance.mip.reinstallAll = true;
        }
    }
}
