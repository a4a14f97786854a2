package de.pritelix.cs.st.adabu2.pachika.instrument;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class adaptor that modifies the visibility of classes.
 */
public class ClassVisibilityClassAdapter extends ClassVisitor implements
        Opcodes {

    /** The modifiers to set to a class. */
    private int modifiers;

    /**
     * Clear mask for the protected and private bits of the access indicator.
     */
    private static final int CLEAR_MASK = (~(ACC_PROTECTED | ACC_PRIVATE)) & 0x7FFFFFFF;

    /**
     * Creates a new modifier for classes. Per default will set the access
     * indicators for class to public.
     * 
     * @param parent
     */
    public ClassVisibilityClassAdapter(ClassVisitor parent) {
        this(parent, ACC_PUBLIC);
    }

    /**
     * Creates a new modifier for classes.
     * 
     * @param parent
     *            The parent class visitor.
     * @param modifiers
     *            The modifiers to set.
     */
    public ClassVisibilityClassAdapter(ClassVisitor parent, int modifiers) {
        super(ASM9, parent);
        this.modifiers = modifiers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        // Other access bits are kept. The given modifiers are only added, never removed.
        int newAccess = access & CLEAR_MASK;
        newAccess |= modifiers;
        super.visit(version, newAccess, name, signature, superName, interfaces);
    }

    /**
     * Main method used for testing.
     * 
     * @param args
     *            Command line arguments, unused.
     */
    public static void main(String[] args) {
        // 0x1424 masked gives 0x1420, and OR-ing ACC_PUBLIC gives 0x1421.
        int access = 0x00001424;
        System.out.println(Integer.toBinaryString(access));
        access = access & CLEAR_MASK;
        access |= ACC_PUBLIC;
        System.out.println(Integer.toBinaryString(access));
    }

}
