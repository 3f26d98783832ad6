package com.solreno.voidlauncher;

/**
 * Implements Runnable so it can be handed to a thread or executor.
 */
public class NewsLoader implements Runnable {

    StringBuilder sb = new StringBuilder();

    @Override
    public void run() {
    }
}
