/*
 * For one class only, rewrites its testAnonymousBind method by splicing new instructions after a
 * fixed position, then re-serializes the class; for any other class it returns null, which
 * Instrumenter.transform treats as a signal to apply its visibility rewrite instead.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.softevo.util.asm.ASMTreeUtilities;

public class MethodCallInjector extends AbstractModifier {

	@Override
	public byte[] transform(String className, byte[] classData) {
		if (className.equals("org/apache/mina/transport/AbstractBindTest")) {
			ClassNode cn = ASMTreeUtilities.getClassNode(classData);
			MethodNode mn = ASMTreeUtilities.getMethod(cn,
					"testAnonymousBind", "()V");
			InsnList l = mn.instructions;

			// The new instructions are inserted after this one.
			AbstractInsnNode insertAfter = mn.instructions.get(15);

			InsnList toInsert = new InsnList();

			// Pushes this, reads the acceptor field and casts it so the no-argument bind can be
			// invoked; bind returns void, so the stack is empty afterwards.
			toInsert.add(new VarInsnNode(Opcodes.ALOAD, 0));
			toInsert.add(new FieldInsnNode(Opcodes.GETFIELD,
					"org/apache/mina/transport/AbstractBindTest", "acceptor",
					"Lorg/apache/mina/common/IoAcceptor;"));
			toInsert.add(new TypeInsnNode(Opcodes.CHECKCAST,
					"org/apache/mina/common/support/BaseIoAcceptor"));

			toInsert.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
					"org/apache/mina/common/support/BaseIoAcceptor", "bind",
					"()V"));
			// A string constant is never null, so this IFNONNULL always jumps to l0, where the
			// original code continues.
			toInsert.add(new LdcInsnNode("wurst"));

			LabelNode l0 = new LabelNode();
			toInsert.add(new JumpInsnNode(Opcodes.IFNONNULL, l0));
			toInsert.add(new InsnNode(Opcodes.RETURN));
			toInsert.add(l0);

			l.insert(insertAfter, toInsert);
			// COMPUTE_FRAMES recomputes stack map frames, which the added branch target requires.
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			cn.accept(writer);
			return writer.toByteArray();
		}
		return null;
	}
}
