/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A JVM type descriptor such as I, Lx/Y; or [B.
 */
package org.softevo.util.asm;

import java.io.Serializable;

import org.objectweb.asm.Type;

public class MyType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String descriptor;

	public MyType(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getTypeString() {
		return descriptor;
	}

	public Type getAsmType() {
		return Type.getType(descriptor);
	}

	public boolean isComplexType() {
		return descriptor.startsWith("L");
	}

	public boolean isArrayType() {
		return descriptor.startsWith("[");
	}

	public boolean isBooleanType() {
		return descriptor.equals("Z");
	}

	public boolean isByteType() {
		return descriptor.equals("B");
	}

	public boolean isCharType() {
		return descriptor.equals("C");
	}

	public boolean isDoubleType() {
		return descriptor.equals("D");
	}

	public boolean isFloatType() {
		return descriptor.equals("F");
	}

	public boolean isIntegerType() {
		return descriptor.equals("I");
	}

	public boolean isLongType() {
		return descriptor.equals("J");
	}

	public boolean isShortType() {
		return descriptor.equals("S");
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof MyType && ((MyType) object).descriptor.equals(descriptor);
	}

	@Override
	public int hashCode() {
		return descriptor.hashCode();
	}

	@Override
	public String toString() {
		return descriptor;
	}
}
