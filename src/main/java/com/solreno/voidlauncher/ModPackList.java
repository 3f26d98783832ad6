/*
 * Keeps a list of modpacks free of nulls and duplicates: add and addAll check each one with
 * contains, which compares by equals, before appending it.
 */
package com.solreno.voidlauncher;

import java.util.Collection;
import java.util.Iterator;

public class ModPackList extends java.util.ArrayList<ModPack> {

    // Adds only non-null modpacks that are not already in the list.
    @Override
    public boolean addAll(Collection<? extends ModPack> modpacks) {
        synchronized ((modpacks = java.util.Collections.synchronizedCollection(modpacks))) {
            Iterator<? extends ModPack> it = modpacks.iterator();
            boolean addedAny = false;
            while (it.hasNext()) {
                ModPack modpack = it.next();
                // Repeats inside the same argument are dropped too, because each appended modpack
                // is seen by contains. Adding [a, null, a, b] to an empty list leaves [a, b] and
                // returns true.
                if (modpack != null && !contains(modpack)) {
                    this.add(modpack);
                    addedAny = true;
                }
            }

            return addedAny;
        }
    }

    @Override
    public boolean add(ModPack modpack) {
        if (modpack != null && !contains(modpack)) {
            return super.add(modpack);
        }
        return false;
    }
}
