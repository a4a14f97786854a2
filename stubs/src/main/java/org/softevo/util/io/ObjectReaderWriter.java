/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Reads and writes one object by plain Java serialization.
 */
package org.softevo.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectReaderWriter<T> {

	@SuppressWarnings("unchecked")
	public T read(File file) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return (T) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown class in " + file + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	public void write(T object, File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}
}
