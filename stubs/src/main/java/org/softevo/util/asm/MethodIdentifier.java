/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Identifies a method; its trace form is
 * "owner/Class.name(descriptor)#access".
 */
package org.softevo.util.asm;

import java.io.Serializable;

public class MethodIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;

	private final String methodName;

	private final String signature;

	private final int access;

	public MethodIdentifier(String className, String methodName, String signature, int access) {
		this.className = className;
		this.methodName = methodName;
		this.signature = signature;
		this.access = access;
	}

	public MethodIdentifier(String identifier) {
		int access = 0;
		int hash = identifier.lastIndexOf('#');
		if (hash > identifier.lastIndexOf(')')) {
			access = Integer.parseInt(identifier.substring(hash + 1).trim());
			identifier = identifier.substring(0, hash);
		}
		int parenthesis = identifier.indexOf('(');
		int dot = identifier.lastIndexOf('.', parenthesis);
		this.className = identifier.substring(0, dot).replace('.', '/');
		this.methodName = identifier.substring(dot + 1, parenthesis);
		this.signature = identifier.substring(parenthesis);
		this.access = access;
	}

	public static MethodIdentifier parseFromIdentifier(String identifier) {
		return new MethodIdentifier(identifier);
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	public String getReturnType() {
		return signature.substring(signature.lastIndexOf(')') + 1);
	}

	public boolean isStatic() {
		return (access & 8) != 0;
	}

	public boolean isConstructor() {
		return methodName.equals("<init>");
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof MethodIdentifier)) {
			return false;
		}
		MethodIdentifier other = (MethodIdentifier) object;
		return className.equals(other.className) && methodName.equals(other.methodName)
				&& signature.equals(other.signature);
	}

	@Override
	public int hashCode() {
		return (className.hashCode() * 31 + methodName.hashCode()) * 31 + signature.hashCode();
	}

	@Override
	public String toString() {
		return className + "." + methodName + signature;
	}
}
