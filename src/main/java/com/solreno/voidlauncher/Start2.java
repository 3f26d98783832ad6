/*
 * Forwards the arguments that Start.main passes through its jar class loader to Start.main2.
 */
package com.solreno.voidlauncher;

public class Start2 {

    public static void main(String []args) {     
		Start.main2(args);
    }   
}
