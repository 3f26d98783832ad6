package com.solreno.voidlauncher;

import java.io.FileWriter;
import java.util.Arrays;

/**
 * Stands in for a newer launcher jar in StartTest: writes the arguments it was started with to
 * probe.txt in its working folder.
 */
public class RelaunchProbe {

    public static void main(String[] args) throws Exception {
        FileWriter writer = new FileWriter("probe.txt");
        writer.write(Arrays.toString(args));
        writer.close();
    }
}
