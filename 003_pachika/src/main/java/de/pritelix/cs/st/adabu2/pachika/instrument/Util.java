package de.pritelix.cs.st.adabu2.pachika.instrument;

import java.lang.reflect.Field;

/**
 * Class containing some utility functions for working with reflection.
 */
public class Util {

	/**
	 * Returns the value of the field of an arbitrary object. Visibility of the
	 * field is handled. Private, protected, public visible fields will all work.
	 * 
	 * @param object
	 * @param fieldName
	 * @return the value of the field
	 */
	public static Object getFieldValue(Object object, String fieldName) {
		Class<?> cls = object.getClass();
		Field field = getField(cls, fieldName);
		if (field != null) {
			field.setAccessible(true);
			Object result = null;
			try {
				// A failed read leaves result null, so null can mean a missing field, a failed
				// read or a null value.
				result = field.get(object);

			} catch (Exception exc) {
				// Nothing to do.
			}
			// Accessibility is switched off again after the read.
			field.setAccessible(false);
			return result;
		}
		return null;
	}

	/**
	 * Returns the field object, searching the superclasses as well.
	 * @param cls
	 * @param fieldName
	 * @return the field, or null if it is not found
	 */
	public static Field getField(Class<?> cls, String fieldName) {
		try {
			return cls.getDeclaredField(fieldName);
		} catch (SecurityException e) {
			// A SecurityException ends the search here without trying superclasses.
			return null;
		} catch (NoSuchFieldException e) {
			Class<?> super_ = cls.getSuperclass();
			if (super_ != null) {
				// Subclasses are searched first, so a field shadows one of the same name further
				// up; the search ends when Object's null superclass is reached.
				return getField(super_, fieldName);
			}
		}
		return null;
	}
}
