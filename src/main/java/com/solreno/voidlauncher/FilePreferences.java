/*
 * Keeps settings as a tree of string-keyed maps in memory and saves the whole tree as
 * pretty-printed JSON through Gson. The first sync, run by the no-argument constructor or by the
 * typed getters and get, picks the working directory. It then loads settings.json, or else the
 * older XML settings.dat through XStream, and may set the installation directory from the loaded
 * values. node() hands out child wrappers over maps nested inside the parent map, so every change
 * reaches the root map that flush writes to VoidConfig.saveFile. Scalar values are stored as
 * strings, and the getters parse them back and fall back to the given default.
 */
package com.solreno.voidlauncher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.regex.Pattern;

public class FilePreferences
{
    /**
     * Static, so one import state is shared by every instance in the JVM. Constructing any child
     * node also sets it, after which no getter triggers a load.
     */
    static boolean imported = false;
    Map<String, Object> PREFS = new HashMap();
    FilePreferences parent = null;
    FilePreferences root = null;
    /**
     * The name "root" marks the top node: the put and remove methods refuse it as a key, and
     * node("root") returns the root.
     */
    String key = "root";

    /**
     * Keeps the given map reference, so writes through this node land in the map that is stored
     * inside the parent.
     */
    public FilePreferences (FilePreferences root, FilePreferences parent, String key, Map<String, Object> prefs)
    {
        this.root = root;
        this.parent = parent;
        this.PREFS = prefs;
        imported = true;
        this.key = key;
    }

    /**
     * sync runs while root is still null, so the loaded file merges into this node's own map. Any
     * failure is dropped, which leaves an empty tree.
     */
    public FilePreferences()
    {
        try
        {
            this.sync();
        } catch (Exception e)
        {
        }
        this.root = this;
    }

    public void sync () throws BackingStoreException
    {
        if (!this.imported)
        {
            VoidConfig.oldVoidLauncherWorkingDirectory = OSInfo.getVoidLauncherWorkingDirectoryFile();
            // Set before loading, so the get call further down does not call sync again.
            this.imported = true;
            VoidConfig.oldVoidLauncherWorkingDirectory.mkdirs();
            VoidConfig.saveFile = new File (VoidConfig.oldVoidLauncherWorkingDirectory, "settings.json");
            File oldSaveFile = new File (VoidConfig.oldVoidLauncherWorkingDirectory, "settings.dat");
            if (VoidConfig.saveFile.exists())
            {
                try
                {
                    // settings.json wins, and settings.dat is read only when settings.json is
                    // absent. Its contents are then written out as JSON on the next flush, because
                    // saveFile points at settings.json.
                    FileReader is = new FileReader (VoidConfig.saveFile);
                    this.newImportNode (is);
                    is.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else if (oldSaveFile.exists())
            {
                try
                {
                    InputStream is = new FileInputStream (oldSaveFile);
                    this.importNode (is);
                    is.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // With no custom directory, the InstallationDir value from the file, or else the old
            // working directory, becomes the working directory with a trailing separator.
            if (Start.customDir == null)
            {
                VoidConfig.voidLauncherWorkingDirectory = new File (this.get ("InstallationDir", VoidConfig.oldVoidLauncherWorkingDirectory.getAbsolutePath()) + File.separator);
            }
        }
        if (root == null)
        {
            root = this;
        }

    }

    public void removePreferenceChangeListener (PreferenceChangeListener pcl)
    {
        // Not Supported
    }

    public void removeNodeChangeListener (NodeChangeListener ncl)
    {
        // Not Supported
    }

    public void removeNode() throws BackingStoreException
    {
        if (this.key.equals ("root"))
        {
            throw new BackingStoreException ("You cannot remove the root node!");
        } else
        {
            // Detaches this node's map from its parent. The wrapper still holds that map, so later
            // writes through it no longer reach the saved tree.
            this.parent.PREFS.remove (this.key);
        }
    }

    public void remove (String key)
    {
        if (key.equals ("root"))
        {
            // IllegalAccessError is an Error, so catch (Exception) blocks in callers do not stop
            // it.
            throw new IllegalAccessError ("You cannot remove the root node!");
        } else
        {
            this.PREFS.remove (key);
        }
    }

    public void putLong (String key, long value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            // Stored as text, so 42 becomes "42"; the JSON keeps it as a string, and getLong
            // parses it back.
            this.PREFS.put (key, String.valueOf (value));
        }
    }

    public void putInt (String key, int value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            this.PREFS.put (key, String.valueOf (value));
        }
    }

    public void putFloat (String key, float value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            this.PREFS.put (key, String.valueOf (value));
        }
    }

    public void putDouble (String key, double value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            this.PREFS.put (key, String.valueOf (value));
        }
    }

    public void putByteArray (String key, byte[] value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            // Stored in the comma-separated form that byteArrayToHex produces, which
            // hexToByteArray reads back.
            this.PREFS.put (key, byteArrayToHex (value));
        }
    }

    public void putBoolean (String key, boolean value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            this.PREFS.put (key, String.valueOf (value));
        }
    }

    public void put (String key, String value)
    {
        if (key.equals ("root"))
        {
            throw new IllegalAccessError ("You cannot replace the root node!");
        } else
        {
            this.PREFS.put (key, value);
        }
    }

    public FilePreferences parent()
    {
        return this.parent;
    }

    public boolean nodeExists (String pathName) throws BackingStoreException
    {
        if (pathName.equals ("root"))
        {
            return true;
        }
        // A key holding a plain value counts as absent; only nested maps are nodes.
        return this.PREFS.get (pathName) != null && this.PREFS.get (pathName) instanceof Map;
    }

    public FilePreferences node (String pathName)
    {
        if (pathName.equals ("root"))
        {
            return this.root;
        }
        // Creates an empty child map on first use. Each call returns a new wrapper over the same
        // map, and an existing non-map value under pathName makes the cast below throw
        // ClassCastException.
        if (!this.PREFS.containsKey (pathName))
        {
            this.PREFS.put (pathName, new HashMap<>());
        }
        return new FilePreferences (this.root, this, pathName, (Map<String, Object>) this.PREFS.get (pathName));
    }

    public String name()
    {
        return this.key;
    }

    public String[] keys() throws BackingStoreException
    {
        // Child node names are included, because they live in the same map as the values.
        return this.PREFS.keySet().toArray (new String[this.PREFS.keySet().size()]);
    }

    public boolean isUserNode()
    {
        return true;
    }

    public long getLong (String key, long def)
    {
        try
        {
            if (!this.imported)
            {
                this.sync();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // A stored value that does not parse prints the error and returns def. One example is
            // a JSON number, which Gson loads as a Double and which turns into the text "5.0".
            return Long.valueOf (this.PREFS.containsKey (key) ? String.valueOf (this.PREFS.get (key)) : String.valueOf (def));
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return def;
        }
    }

    public int getInt (String key, int def)
    {
        try
        {
            if (!this.imported)
            {
                this.sync();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            return Integer.valueOf (this.PREFS.containsKey (key) ? String.valueOf (this.PREFS.get (key)) : String.valueOf (def));
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return def;
        }
    }

    public float getFloat (String key, float def)
    {
        try
        {
            if (!this.imported)
            {
                this.sync();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            return Float.valueOf (this.PREFS.containsKey (key) ? String.valueOf (this.PREFS.get (key)) : String.valueOf (def));
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return def;
        }
    }

    public double getDouble (String key, double def)
    {
        try
        {
            if (!this.imported)
            {
                this.sync();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Unlike the integer getters, a number Gson loaded as a Double parses here, so "5.0"
            // gives 5.0.
            return Double.valueOf (this.PREFS.containsKey (key) ? String.valueOf (this.PREFS.get (key)) : String.valueOf (def));
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return def;
        }
    }

    public static byte[] hexToByteArray (String s)
    {
        // Brackets and spaces are stripped, so both "1,-1,7f" and "[1, -1, 7f]" give {1, -1, 127}.
        // The cast keeps only the low 8 bits, so "100" (256) gives 0.
        String[] strBytes = s.replace ("[", "").replace ("]", "").replace (" ", "").split (Pattern.quote (","));
        byte[] bytes = new byte[strBytes.length];
        for (int i = 0; i < strBytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt (strBytes[i], 16);
        }
        return bytes;
    }

    public static String byteArrayToHex (byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (byte bite : bytes)
        {
            if (!first)
            {
                sb.append (",");
            }
            first = false;
            // Bytes are signed, so 0xFF is written as "-1", and hexToByteArray reads it back to
            // the same byte. For example, {1, -1, 127} becomes "1,-1,7f".
            sb.append (Integer.toString (bite, 16));
        }
        return sb.toString();
    }

    public Map getMap (String key, Map def)
    {
        // Stores def under the key when it is absent and returns the stored map itself, so later
        // changes to that map are saved by the next flush.
        if (!this.PREFS.containsKey (key))
        {
            this.PREFS.put (key, def);
        }
        return (Map) this.PREFS.get (key);
    }

    public byte[] getByteArray (String key, byte[] def)
    {
        // Falls back to the lower-cased key. When neither key is present, a zero-length array is
        // returned.
        String str = (String) this.PREFS.get (key);
        if (str == null)
        {
            str = (String) this.PREFS.get (key.toLowerCase());
        }
        if (str == null)
        {
            return new byte[0];
        }
        return FilePreferences.hexToByteArray (str);
    }

    public boolean getBoolean (String key, boolean def)
    {
        try
        {
            try
            {
                if (!this.imported)
                {
                    this.sync();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // A stored null, or any other throwable, gives def. Any text other than "true"
            // (ignoring case) reads as false.
            return Boolean.valueOf (this.PREFS.containsKey (key) ? Boolean.parseBoolean (this.PREFS.get (key).toString()) : def);
        } catch (Throwable ex)
        {
            return def;
        }
    }

    public String get (String key, String def)
    {
        try
        {
            if (!this.imported)
            {
                this.sync();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // A stored value that is not a String, such as a child map, fails the cast and gives
            // def. A key that is present with a null value gives null.
            return this.PREFS.containsKey (key) ? (String) this.PREFS.get (key) : def;
        } catch (Exception e)
        {
            e.printStackTrace();
            return def;
        }
    }

    public void putMap (String key, Map def)
    {
        // Stores the map reference as given, the same way getMap does.
        this.PREFS.put (key, def);
    }

    public void flush () throws BackingStoreException
    {
        // Whichever node this is called on, it writes the whole root map and overwrites the file.
        // Errors are printed, not thrown.
        File file = VoidConfig.saveFile;
        try
        {
            FileWriter fos = new FileWriter (file);
            exportNode (fos);
            fos.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public void exportSubtree (Appendable os) throws IOException, BackingStoreException
    {
        // Writes only this node's map, unlike exportNode.
        GSON.toJson (this.PREFS, os);
    }

    public void exportNode (Appendable os) throws IOException, BackingStoreException
    {
        GSON.toJson (root.PREFS, os);
    }

    public void newImportNode (Reader is) throws IOException, ClassNotFoundException
    {
        try
        {
            // Keys in the file replace keys of the same name already in memory. An empty file
            // gives null from Gson, so putAll throws, the error is printed and the map stays as it
            // was.
            if (root == null)
            {
                this.PREFS.putAll (GSON.fromJson (is, Map.class));
            } else
            {
                root.PREFS.putAll (GSON.fromJson (is, Map.class));
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    public void importNode (InputStream is) throws IOException, ClassNotFoundException
    {
        try
        {
            // Reads the older XML format and merges it under the same rule as newImportNode.
            XStream xs = new XStream();
            if (root == null)
            {
                this.PREFS.putAll ((Map) xs.fromXML (is));
            } else
            {
                root.PREFS.putAll ((Map) xs.fromXML (is));
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
