/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Looks class files up in the entries of a class path, first hit wins.
 */
package org.softevo.util.source;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ClassPathClassFileSource implements ClassFileSource {

	private final String[] entries;

	public ClassPathClassFileSource(String classPath) {
		this.entries = classPath.split(File.pathSeparator);
	}

	public byte[] getClassBytes(String className) throws IOException {
		String resourceName = className.replace('.', '/') + ".class";
		for (String entry : entries) {
			File file = new File(entry);
			if (file.isDirectory()) {
				File classFile = new File(file, resourceName);
				if (classFile.isFile()) {
					return FileUtils.readFileToByteArray(classFile);
				}
			} else if (file.isFile()) {
				ZipFile zip = new ZipFile(file);
				try {
					ZipEntry zipEntry = zip.getEntry(resourceName);
					if (zipEntry != null) {
						InputStream in = zip.getInputStream(zipEntry);
						try {
							return IOUtils.toByteArray(in);
						} finally {
							in.close();
						}
					}
				} finally {
					zip.close();
				}
			}
		}
		throw new FileNotFoundException("Class " + className + " not found on " + String.join(File.pathSeparator, entries));
	}
}
