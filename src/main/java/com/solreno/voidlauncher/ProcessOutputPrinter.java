package com.solreno.voidlauncher;

import java.io.IOException;

/**
 * Copies child output to stdout until the stream ends, then closes it.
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
							&& (!reader.br.ready() && !reader.isr.ready() && reader.is
									.available() == 0)) {
					}
				} catch (IOException ex) {
					if(!ex.getMessage().contains("Stream closed")){
						ex.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			// Lines still buffered when the process exits are read to the end too.
			} while ((line = reader.br.readLine()) != null);
			reader.br.close();

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
