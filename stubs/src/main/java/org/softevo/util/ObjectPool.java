/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A free list of reusable objects; getObject removes what it returns.
 */
package org.softevo.util;

import java.util.ArrayList;

public class ObjectPool<T> {

	private final ArrayList<T> objects = new ArrayList<T>();

	public void addObject(T object) {
		objects.add(object);
	}

	public T getObject() {
		return objects.remove(objects.size() - 1);
	}

	public int size() {
		return objects.size();
	}
}
