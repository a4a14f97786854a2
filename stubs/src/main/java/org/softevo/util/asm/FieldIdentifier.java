/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Identifies a field; its trace form is
 * "owner/Class.name:descriptor", optionally followed by "#access" (8 = static).
 */
package org.softevo.util.asm;

import java.io.Serializable;

public class FieldIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;

	private final String fieldName;

	private final String type;

	private final boolean isStatic;

	public FieldIdentifier(String className, String fieldName, String type, boolean isStatic) {
		this.className = className;
		this.fieldName = fieldName;
		this.type = type;
		this.isStatic = isStatic;
	}

	public static FieldIdentifier parseIdentifierFromString(String identifier) {
		boolean isStatic = false;
		int hash = identifier.lastIndexOf('#');
		if (hash >= 0) {
			isStatic = (Integer.parseInt(identifier.substring(hash + 1).trim()) & 8) != 0;
			identifier = identifier.substring(0, hash);
		}
		int colon = identifier.indexOf(':');
		String ownerAndName = identifier.substring(0, colon).trim();
		int dot = ownerAndName.lastIndexOf('.');
		return new FieldIdentifier(ownerAndName.substring(0, dot).replace('.', '/'), ownerAndName.substring(dot + 1),
				identifier.substring(colon + 1).trim(), isStatic);
	}

	public String getClassName() {
		return className;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getType() {
		return type;
	}

	public MyType getMyType() {
		return new MyType(type);
	}

	public boolean isStatic() {
		return isStatic;
	}

	public boolean isComplexType() {
		return getMyType().isComplexType();
	}

	public boolean isArrayType() {
		return getMyType().isArrayType();
	}

	public boolean isBooleanType() {
		return getMyType().isBooleanType();
	}

	public boolean isByteType() {
		return getMyType().isByteType();
	}

	public boolean isCharType() {
		return getMyType().isCharType();
	}

	public boolean isDoubleType() {
		return getMyType().isDoubleType();
	}

	public boolean isFloatType() {
		return getMyType().isFloatType();
	}

	public boolean isIntegerType() {
		return getMyType().isIntegerType();
	}

	public boolean isLongType() {
		return getMyType().isLongType();
	}

	public boolean isShortType() {
		return getMyType().isShortType();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof FieldIdentifier)) {
			return false;
		}
		FieldIdentifier other = (FieldIdentifier) object;
		return className.equals(other.className) && fieldName.equals(other.fieldName) && type.equals(other.type);
	}

	@Override
	public int hashCode() {
		return (className.hashCode() * 31 + fieldName.hashCode()) * 31 + type.hashCode();
	}

	@Override
	public String toString() {
		return className + "." + fieldName + " : " + type;
	}
}
