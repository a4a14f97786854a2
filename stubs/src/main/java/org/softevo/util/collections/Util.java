/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Combines hash codes deterministically.
 */
package org.softevo.util.collections;

public class Util {

	public static int updateHash(int hash, int value) {
		return 31 * hash + value;
	}
}
