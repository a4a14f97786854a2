/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Reads class files into ASM trees.
 */
package org.softevo.util.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class ASMTreeUtilities {

	/**
	 * Reads the whole class, debug information and frames included, so that the
	 * instruction indices are those that instrument.Main lists.
	 */
	public static ClassNode getClassNode(byte[] classBytes) {
		ClassNode classNode = new ClassNode();
		new ClassReader(classBytes).accept(classNode, ClassReader.EXPAND_FRAMES);
		return classNode;
	}

	public static MethodNode getMethod(ClassNode classNode, String name, String descriptor) {
		for (MethodNode method : classNode.methods) {
			if (method.name.equals(name) && method.desc.equals(descriptor)) {
				return method;
			}
		}
		return null;
	}
}
