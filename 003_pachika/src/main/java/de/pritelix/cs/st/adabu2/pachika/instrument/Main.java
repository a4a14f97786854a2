/*
 * Reads the class file named by the first argument, parses it into an ASM tree and prints each
 * method's name followed by the runtime class name of every node in its instruction list, one
 * tab-indented line per node.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

public class Main {
	public static void main(String[] args) throws IOException {
		String filename = args[0];
		File f = new File(filename);
		byte[] content = FileUtils.readFileToByteArray(f);
		ClassReader cr = new ClassReader(content);
		ClassNode cn = new ClassNode();
		// Labels, line numbers and frames are also nodes in the list, so they are printed along
		// with real opcodes.
		cr.accept(cn, ClassReader.EXPAND_FRAMES);
		for (int i = 0; i < cn.methods.size(); i++) {
			MethodNode mn = cn.methods.get(i);
			System.out.println(mn.name);
			InsnList l = mn.instructions;
			for (int j = 0; j < l.size(); j++) {
				AbstractInsnNode n = l.get(j);
				System.out.println("\t" + n.getClass().getName());
			}
		}
	}
}
