package com.solreno.voidlauncher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Owns the child's output stream. It starts the printer, which closes the stream at its end, and
 * waits for exit.
 */
final class ProcessOutputReader implements Runnable {
	final InputStream is;
	final InputStreamReader isr;
	final BufferedReader br;
	
	final Process process;
	ProcessOutputReader(final Process process) {
		this.process = process;
		is = this.process.getInputStream();
		isr = new InputStreamReader(is);
		br = new BufferedReader(isr);
	}
	
	public void run() {
		VoidLauncher.shared.execute(new ProcessOutputPrinter(this));
		// Poll until the process exits; exitValue() throws while it is still running
		while (MinecraftLauncher.exitcode==-1337) {
			try {
				Thread.sleep(2);
				MinecraftLauncher.exitcode = process.exitValue();
			} catch (Exception ex) {
				
			}
		}
	}
}
