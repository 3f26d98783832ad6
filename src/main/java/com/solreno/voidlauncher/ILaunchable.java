package com.solreno.voidlauncher;

import java.io.File;

/**
 * Something the launcher installs and starts: a modpack, a mod set or a running download.
 */
public interface ILaunchable {

    File getWorkingDirectory();

    void stop();

    boolean isStopped();
}
