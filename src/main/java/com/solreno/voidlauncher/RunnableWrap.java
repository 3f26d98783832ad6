package com.solreno.voidlauncher;

/**
 * Base for the anonymous tasks handed to JavaSwingRunLaterQueue.
 */
public abstract class RunnableWrap implements Runnable {
}
