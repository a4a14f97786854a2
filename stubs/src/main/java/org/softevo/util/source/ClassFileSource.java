/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A source of class file bytes, looked up by class name.
 */
package org.softevo.util.source;

import java.io.IOException;

public interface ClassFileSource {

	/**
	 * @param className the class name in slash form (a/b/C); a dotted name is accepted too
	 * @return the bytes of the class file
	 * @throws IOException if the class is not found
	 */
	byte[] getClassBytes(String className) throws IOException;
}
