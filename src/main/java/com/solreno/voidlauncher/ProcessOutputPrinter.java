package com.solreno.voidlauncher;

import java.io.IOException;

/**
 * Copies child output to stdout until exitcode leaves -1337 or the stream ends.
 */
class ProcessOutputPrinter implements Runnable {
	final ProcessOutputReader reader;

	ProcessOutputPrinter(final ProcessOutputReader reader) {
		this.reader = reader;
	}

	public void run() {
		String line = "";
		try {

			do {
				// The first pass has no line yet, and blank output lines are skipped too.
				if (!line.isEmpty())
					System.out.println(line);
				// Spin until output is ready or the process has exited
				try {
					while (MinecraftLauncher.exitcode == -1337
							&& (!reader.br.ready() || !reader.isr.ready() || reader.is
									.available() == 0)) {
					}
				} catch (IOException ex) {
					// Expected once the reader closes br after exit.
					if(!ex.getMessage().contains("Stream closed")){
						ex.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} while (MinecraftLauncher.exitcode == -1337 && (line = reader.br.readLine()) != null);

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
