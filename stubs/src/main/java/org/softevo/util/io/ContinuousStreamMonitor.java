/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Drains a stream into a buffer until its end, optionally echoing it.
 */
package org.softevo.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ContinuousStreamMonitor implements Runnable {

	private final InputStream in;

	private final StringBuffer buffer;

	private final boolean echo;

	public ContinuousStreamMonitor(InputStream in, StringBuffer buffer) {
		this(in, buffer, false);
	}

	public ContinuousStreamMonitor(InputStream in, StringBuffer buffer, boolean echo) {
		this.in = in;
		this.buffer = buffer;
		this.echo = echo;
	}

	public void run() {
		char[] chunk = new char[4096];
		try {
			Reader reader = new InputStreamReader(in, "ISO-8859-1");
			int read;
			while ((read = reader.read(chunk)) != -1) {
				buffer.append(chunk, 0, read);
				if (echo) {
					System.out.print(new String(chunk, 0, read));
					System.out.flush();
				}
			}
		} catch (IOException e) {
			// the process may have been destroyed: the monitor just ends
		}
	}
}
