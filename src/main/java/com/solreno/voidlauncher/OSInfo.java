/*
 * Works out where the launcher and its modpacks keep their files, and moves directory trees
 * between locations. getPlatform classifies os.name once and caches the result. The two directory
 * getters pick a per-platform base, let Start.customDir or the text of VoidLauncher.instance.tf
 * take over, and append the folder name. At class load a static block maintains a jarversion file
 * in the launcher directory and collects path fragments in SPECIAL, which moveFiles uses to leave
 * those files behind.
 */
package com.solreno.voidlauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class OSInfo
{

    /**
     * Set by the first getPlatform call and reused after that.
     */
    private static OS           PLATFORM;
    /**
     * Fragments are matched with contains against absolute paths; moveFiles neither copies nor
     * deletes a matching file.
     */
    public static final List<String> SPECIAL = new ArrayList<String>();

    /**
     * Runs at class load, so the directory depends on Start.customDir and VoidLauncher.instance at
     * that moment. Any failure, such as a launcher directory that does not exist yet, is
     * swallowed, and SPECIAL then keeps only its first two entries.
     */
    static
    {
        SPECIAL.add("VoidLauncher" + File.separator + "settings.dat");
        SPECIAL.add("VoidLauncher" + File.separator + "jarversion");
        try
        {
            File file = new File(getVoidLauncherWorkingDirectoryFile(), "jarversion");
            // The file is read only when it exists and no custom directory is set; its first line,
            // as written below, becomes a third fragment.
            if (file.exists() && Start.customDir == null)
            {
                BufferedReader br = new BufferedReader(new FileReader(file));
                try
                {
                    String version = br.readLine();
                    SPECIAL.add("VoidLauncher" + File.separator + version);
                } catch (Throwable ex)
                {
                }
                br.close();
            } else
            {
                // Otherwise the file is created if needed and overwritten with "VoidLauncher" +
                // VERSION + ".jar", or with VERSION alone under a custom directory. A custom
                // directory therefore rewrites it on every load.
                if (!file.exists())
                {
                    file.createNewFile();
                }
                FileWriter fw = new FileWriter(file);
                if (Start.customDir == null)
                {
                    fw.write("VoidLauncher" + VoidLauncher.VERSION + ".jar");
                } else
                {
                    fw.write(VoidLauncher.VERSION);
                }
                fw.flush();
                fw.close();
            }
        } catch (Throwable ex)
        {

        }
    }
    static boolean check = false;

    public static enum OS
    {

        LINUX, MACOS, SOLARIS, UNKNOWN, WINDOWS;

        public static String asString()
        {
            return System.getProperty("os.name").toLowerCase();
        }
    }

    public static OS getPlatform()
    {
        if (PLATFORM == null)
        {
            final String osName = System.getProperty("os.name").toLowerCase();
            // The first match wins, so any name containing "win" is WINDOWS. "sunos" counts as
            // SOLARIS, "unix" as LINUX, and anything else as UNKNOWN.
            if (osName.contains("win"))
            {
                PLATFORM = OS.WINDOWS;
            } else if (osName.contains("mac"))
            {
                PLATFORM = OS.MACOS;
            } else if (osName.contains("solaris"))
            {
                PLATFORM = OS.SOLARIS;
            } else if (osName.contains("sunos"))
            {
                PLATFORM = OS.SOLARIS;
            } else if (osName.contains("linux"))
            {
                PLATFORM = OS.LINUX;
            } else if (osName.contains("unix"))
            {
                PLATFORM = OS.LINUX;
            } else
            {
                PLATFORM = OS.UNKNOWN;
            }
        }
        return PLATFORM;
    }

    public static String getJavaDelimiter()
    {
        return File.separator;
    }

    public static File getVoidLauncherWorkingDirectoryFile()
    {
        return new File(getVoidLauncherWorkingDirectory());
    }

    public static String getModPackWorkingDirectory(String modpack)
    {
        String ret = "";
        if (Start.customDir != null)
        {
            ret = Start.customDir.toString() + getJavaDelimiter() + modpack + getJavaDelimiter();
        } else
        {
            String userHome = System.getProperty("user.home", ".");
            switch (getPlatform())
            {
                case WINDOWS:

                    // When APPDATA is unset or empty, the Roaming folder under user.home is used
                    // instead.
                    userHome = System.getenv("APPDATA");
                    if (userHome == null || userHome.isEmpty())
                    {
                        userHome = System.getProperty("user.home", ".") + getJavaDelimiter() + "AppData" + getJavaDelimiter() + "Roaming";
                    }
                    ret = userHome;
                    break;
                case MACOS:
                    ret = userHome + getJavaDelimiter() + "Library" + getJavaDelimiter() + "Application Support";
                    break;
                default:
                    ret = userHome;
                    break;
            }
            // Any text of VoidLauncher.instance.tf that differs from the base replaces it, even an
            // empty one, which leaves a path starting at the separator.
            if (VoidLauncher.instance != null && VoidLauncher.instance.tf != null && !ret.equals(VoidLauncher.instance.tf.getText()))
            {
                ret = VoidLauncher.instance.tf.getText();
            }
            ret += getJavaDelimiter() + (getPlatform() == OS.WINDOWS ? "." : "") + modpack + getJavaDelimiter();
        }
        return ret;
    }

    /**
     * Same derivation as getModPackWorkingDirectory with the folder name VoidLauncher, for example
     * /home/u/VoidLauncher/ on Linux.
     */
    public static String getVoidLauncherWorkingDirectory()
    {
        String ret = "";
        if (Start.customDir != null)
        {
            ret = Start.customDir.toString() + getJavaDelimiter() + "VoidLauncher" + getJavaDelimiter();
        } else
        {
            String userHome = System.getProperty("user.home", ".");
            switch (getPlatform())
            {
                case WINDOWS:

                    userHome = System.getenv("APPDATA");
                    if (userHome == null || userHome.isEmpty())
                    {
                        userHome = System.getProperty("user.home", ".") + getJavaDelimiter() + "AppData" + getJavaDelimiter() + "Roaming";
                    }
                    ret = userHome;
                    break;
                case MACOS:
                    ret = userHome + getJavaDelimiter() + "Library" + getJavaDelimiter() + "Application Support";
                    break;
                default:
                    ret = userHome;
                    break;
            }
            if (VoidLauncher.instance != null && VoidLauncher.instance.tf != null && !ret.equals(VoidLauncher.instance.tf.getText()))
            {
                ret = VoidLauncher.instance.tf.getText();
            }
            ret += getJavaDelimiter() + (getPlatform() == OS.WINDOWS ? "." : "") + "VoidLauncher" + getJavaDelimiter();
        }
        return ret;
    }

    /**
     * Moves by copying and then deleting. A child's destination is built by replacing old's
     * absolute path inside the child's path with newf's, so /a/x/f with old /a/x and newf /b
     * becomes /b/f. Each call catches its own errors, so one failed file does not stop its
     * siblings.
     */
    public static void moveFiles(File old, File newf)
    {
        try
        {
            if (old.isDirectory())
            {
                for (File f : old.listFiles())
                {
                    File n = new File(f.getAbsolutePath().replace(old.getAbsolutePath(), newf.getAbsolutePath()));
                    System.out.println(n);
                    moveFiles(f, n);
                }
                // A directory is removed only once empty, so a skipped SPECIAL file or a failed
                // copy keeps it. A failed delete is deferred to JVM exit.
                if (old.listFiles().length == 0)
                {
                    if (!old.delete())
                    {
                        old.deleteOnExit();
                    }
                }
            } else
            {
                for (String special : SPECIAL)
                {
                    if (old.getAbsolutePath().contains(special))
                    {
                        return;
                    }
                }
                try
                {
                    System.out.println(old + " : " + newf);
                    FileInputStream input = new FileInputStream(old);
                    // Parent directories are created first; an existing destination is truncated
                    // and overwritten.
                    newf.getParentFile().mkdirs();
                    newf.createNewFile();
                    FileOutputStream output = new FileOutputStream(newf);
                    byte[] buffer = new byte[4096];
                    int read = 0;
                    while ((read = input.read(buffer)) != -1)
                    {
                        if (read > 0)
                        {
                            output.write(buffer, 0, read);
                        }
                    }
                    output.flush();
                    input.close();
                    output.close();
                    // The source is deleted only after a full copy; an exception earlier leaves it
                    // in place.
                    if (old.exists() && !old.delete())
                    {
                        old.deleteOnExit();
                    }
                } catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Copies like moveFiles but never overwrites: a file whose destination exists is skipped and
     * its source kept. SPECIAL is not consulted, and source directories are never deleted.
     */
    public static void moveFilesOverride(File old, File newf)
    {
        try
        {
            if (old.isDirectory())
            {
                for (File f : old.listFiles())
                {
                    File n = new File(f.getAbsolutePath().replace(old.getAbsolutePath(), newf.getAbsolutePath()));
                    moveFilesOverride(f, n);
                }
            } else
            {
                newf.getParentFile().mkdirs();
                if (!newf.exists())
                {
                    try
                    {
                        System.out.println(old + " : " + newf);
                        FileInputStream input = new FileInputStream(old);
                        newf.createNewFile();
                        FileOutputStream output = new FileOutputStream(newf);
                        byte[] buffer = new byte[4096];
                        int read = 0;
                        while ((read = input.read(buffer)) != -1)
                        {
                            if (read > 0)
                            {
                                output.write(buffer, 0, read);
                            }
                        }
                        output.flush();
                        input.close();
                        output.close();
                        if (old.exists() && !old.delete())
                        {
                            old.deleteOnExit();
                        }
                    } catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

}
