package de.pritelix.cs.st.adabu2.pachika.instrument;

/**
 * A block of instructions that should be instrumented at a location in a
 * method.
 * 
 */
public class InstrumentBlock {
    /**
     * This is an index into the method's instruction list. The block is inserted after the
     * instruction found there.
     */
    private int insertPosition;

    /**
     * These are Java source statements that add nodes to insertInstructions, not bytecode. The
     * array is kept as passed.
     */
    private String[] instructions;

    public InstrumentBlock(String[] instructions, int insertPosition) {
        this.instructions = instructions;
        this.insertPosition = insertPosition;
    }

    /**
     * Return the index of the instruction where the block should be inserted.
     * 
     * @return The index of the instruction where the block should be inserted.
     */
    public int getInsertPosition() {
        return insertPosition;
    }

    /**
     * Return the array of strings that represent the instructions to
     * instrument.
     * 
     * @return The array of strings that represent the instructions to
     *         instrument.
     */
    public String[] getInstructions() {
        return instructions;
    }
}
