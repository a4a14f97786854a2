/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A two-way mapping between int ids and objects.
 */
package org.softevo.util;

import java.util.HashMap;

public class ObjectIdMapper<T> {

	private final HashMap<Integer, T> idToObject = new HashMap<Integer, T>();

	private final HashMap<T, Integer> objectToId = new HashMap<T, Integer>();

	public void put(int id, T object) {
		idToObject.put(id, object);
		objectToId.put(object, id);
	}

	public boolean contains(int id) {
		return idToObject.containsKey(id);
	}

	public boolean contains(T object) {
		return objectToId.containsKey(object);
	}

	public T getObject(int id) {
		return idToObject.get(id);
	}

	public int getId(T object) {
		Integer id = objectToId.get(object);
		return id == null ? -1 : id;
	}
}
