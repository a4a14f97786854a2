package de.pritelix.cs.st.adabu2.pachika.instrument;

import org.objectweb.asm.Opcodes;

/**
 * Base of the modifiers the agent loads: nothing to initialise, and the opcodes at hand for the
 * code that transform inserts.
 */
public abstract class AbstractModifier implements IModifier, Opcodes {

    public void init() throws Exception {
    }

    /**
     * @return the changed class bytes, or null to leave the class as it is
     */
    public abstract byte[] transform(String className, byte[] bytes);
}
