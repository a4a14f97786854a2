/*
 * Contract for bytecode modifiers: an init hook and a transform from a class name and bytes to
 * bytes.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

public interface IModifier {
    public void init() throws Exception;

    public byte[] transform(String className, byte[] bytes);
}
