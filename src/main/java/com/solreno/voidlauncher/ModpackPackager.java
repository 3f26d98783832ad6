/*
 * Declares OutputModInfo, a static method whose body is empty.
 */
package com.solreno.voidlauncher;

import java.io.IOException;

public class ModpackPackager {

    public static void OutputModInfo() throws IOException {
    }
}
