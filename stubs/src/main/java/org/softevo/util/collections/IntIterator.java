/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. An iterator over primitive ints.
 */
package org.softevo.util.collections;

public interface IntIterator {

	boolean hasNext();

	int nextInt();
}
