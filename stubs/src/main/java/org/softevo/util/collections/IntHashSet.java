/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A set of primitive ints with a reusable iterator.
 */
package org.softevo.util.collections;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class IntHashSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashSet<Integer> elements;

	public IntHashSet() {
		elements = new HashSet<Integer>();
	}

	public IntHashSet(int initialCapacity) {
		elements = new HashSet<Integer>(initialCapacity);
	}

	public void add(int value) {
		elements.add(value);
	}

	public void remove(int value) {
		elements.remove(value);
	}

	public boolean contains(int value) {
		return elements.contains(value);
	}

	public void clear() {
		elements.clear();
	}

	public IntIterator iterator() {
		MyIntIterator iterator = new MyIntIterator();
		iterator(iterator);
		return iterator;
	}

	/**
	 * Rebinds the given iterator so that it iterates this set from its start.
	 */
	public void iterator(MyIntIterator iterator) {
		iterator.iterator = elements.iterator();
	}

	public static class MyIntIterator implements IntIterator {

		private Iterator<Integer> iterator;

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public int nextInt() {
			return iterator.next();
		}
	}
}
