package com.solreno.voidlauncher;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

public class JavaSwingRunLaterQueue {
	public static void runLaterSync(Runnable task){
		// This posts the task and returns without waiting.
		EventQueue.invokeLater(task);
	}
	/**
	 * Runs the task on the event thread and returns once it has run; a task that throws gives an
	 * InvocationTargetException. Called on the event thread itself, the task runs at once.
	 */
	public static void runAndWaitSync(Runnable task) throws InterruptedException, InvocationTargetException {
		if (EventQueue.isDispatchThread()) {
			task.run();
		} else {
			EventQueue.invokeAndWait(task);
		}
	}
}
