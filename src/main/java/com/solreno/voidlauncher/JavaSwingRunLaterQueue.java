package com.solreno.voidlauncher;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

public class JavaSwingRunLaterQueue {
	/**
	 * This is shared by all callers; concurrent calls overwrite each other's result.
	 */
	private static Exception throwEx;
	public static void runLaterSync(Runnable task){
		// This posts the task and returns without waiting.
		EventQueue.invokeLater(task);
	}
	public static void runAndWaitSync(Runnable task) throws InterruptedException, InvocationTargetException {
		final Thread currentThread = Thread.currentThread();
		throwEx = null;
		try {
			EventQueue.invokeLater(task);
			EventQueue.invokeLater(new Runnable(){
				public void run() {
					synchronized(currentThread) {
						try {
							currentThread.notify();
						} catch(Exception ex) {
							throwEx = ex;
						}
					}
				}});
			// The queue runs in order, so the notifier fires after the task. The wait gives up
			// after 2000 ms.
			synchronized(currentThread){
				currentThread.wait(2000);
			}
		}catch(Exception ex){
			throwEx = ex;
		}
		if (throwEx != null){
			if (throwEx instanceof InterruptedException) { throw (InterruptedException)throwEx;}
			if (throwEx instanceof InvocationTargetException) {throw (InvocationTargetException)throwEx;}
			throwEx.printStackTrace();
		}
	}
}
