/*
 * Holds one mod's data and orders mods by name ignoring case, so a sorted list puts "apple" before
 * "Banana". Its folder comes from its Minecraft version through OSInfo, so every mod with the same
 * version string gets the same folder.
 */
package com.solreno.voidlauncher;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * One mod of the Mods view or of a modpack. Mods of a Minecraft version share one folder, which the
 * version's base package is installed into.
 */
public class Mod implements ILaunchable, Comparable<Mod> {

    public String modStr;
    public String description;
    public String version;
    public String MD5;
    public URL download;
    public URL minecraftDownload;
    public String minecraftMD5;
    public List<String> required;
    public List<String> incompatible;
    boolean stop = false;

    /**
     * The required and incompatible lists are kept as passed in, so later changes to them show up
     * here.
     */
    public Mod(String name, String description, String minecraftVersion, String MD5, URL download, URL minecraftDownload,
            String minecraftMD5, List required, List incompatible) {
        this.modStr = name;
        this.description = description;
        this.version = minecraftVersion;
        this.MD5 = MD5;
        this.download = download;
        this.minecraftDownload = minecraftDownload;
        this.minecraftMD5 = minecraftMD5;
        this.required = required;
        this.incompatible = incompatible;
    }

    @Override
    public String toString() {
        return modStr;
    }

    /**
     * Built from the version string alone, so it is the same for every mod of that version.
     */
    @Override
    public File getWorkingDirectory() {
        return new File(OSInfo.getModPackWorkingDirectory(version));
    }

    @Override
    public void stop() {
        stop = true;
    }

    @Override
    public boolean isStopped() {
        return stop;
    }

    @Override
    public int compareTo(Mod o) {
        return modStr.compareToIgnoreCase(o.modStr);
    }
}
