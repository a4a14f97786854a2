/*
 * Generates the Java source of an AbstractModifier subclass. Its transform method, given the bytes
 * of the target class, parses them with the ASM tree API, inserts blocks of instructions into one
 * method and writes the class back out. Blocks are registered with addBlock, either directly or
 * through addReturnDefaultValueBlock and addMethodCallBlock. These two helpers turn a heap path
 * into node-building statements via loadObjectOnStack. generateClass then wraps every registered
 * block in the surrounding code and returns the source as a JavaClass. Each block string is a Java
 * statement that adds ASM nodes to a local list named insertInstructions, so it only compiles
 * inside the code generateClass emits around it.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.AbstractHeapPathElement;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ParameterAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.StaticFieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ThisAccess;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;

/**
 * Code generator for modifiers that can instrument bytecode.
 */
public class BasicModifierGenerator {
    /**
     * Fully qualified import entries, wildcards allowed, written as import lines in insertion
     * order at the top of the generated source; seeded by addDefaultImports.
     */
    private List<String> importedClasses;

    /**
     * Blocks in registration order; a block's index in this list becomes the suffix of its
     * insertPosition variable in the generated code.
     */
    private List<InstrumentBlock> blocks;

    /**
     * Simple name of the generated class; together with modifierPackageName it forms the package
     * declaration and the JavaClass that generateClass returns.
     */
    private String modifierClassName;

    private String modifierPackageName;

    /**
     * Supplies the class name the generated transform compares against, and the method name and
     * descriptor it uses to look up the MethodNode to change.
     */
    private MethodIdentifier methodToInstrument;

    /**
     * Package used by the shorter constructor, and also the package of the Util class whose
     * getFieldValue loadObjectOnStack calls, written there in slash form.
     */
    private static final String DEFAULT_PACKAGE = "de.pritelix.cs.st.adabu2.pachika.instrument";

    public BasicModifierGenerator(String modifierClassName,
            MethodIdentifier methodToInstrument) {
        // Delegates with DEFAULT_PACKAGE as the package of the generated class.
        this(modifierClassName, DEFAULT_PACKAGE, methodToInstrument);
    }

    public BasicModifierGenerator(String modifierClassName,
            String modifierPackageName, MethodIdentifier methodToInstrument) {
        super();
        this.modifierClassName = modifierClassName;
        this.modifierPackageName = modifierPackageName;
        this.importedClasses = new Vector<String>();
        this.methodToInstrument = methodToInstrument;
        this.blocks = new Vector<InstrumentBlock>();
        addDefaultImports();
    }

    private void addDefaultImports() {
        // The wildcard on this package brings AbstractModifier into scope for the generated
        // extends clause; the ASM imports cover ClassWriter and the node classes named in every
        // block string.
        importedClasses.add("de.pritelix.cs.st.adabu2.pachika.instrument.*");
        importedClasses.add("org.objectweb.asm.ClassWriter");
        importedClasses.add("org.objectweb.asm.tree.*");
        importedClasses.add("org.softevo.util.asm.ASMTreeUtilities");
    }

    /**
     * Add an instruction block to add to the method.
     * 
     * @param instructions
     *            The instructions to generate the code for the block.
     * @param insertPosition
     *            The index of the instruction at which the instruction block
     *            should be inserted.
     */
    public void addBlock(String[] instructions, int insertPosition) {
        // Nothing is validated here; an insertPosition outside the method's instruction list only
        // fails when the generated transform calls instructions.get with it.
        blocks.add(new InstrumentBlock(instructions, insertPosition));
    }

    /**
     * Writes one import line per entry, then a blank line before the class declaration.
     */
    private void appendImports(StringBuffer code) {
        for (String importClass : importedClasses) {
            code.append("import " + importClass + ";\n");
        }
        code.append("\n");
    }

    /**
     * Generate the class and return the compilation unit.
     * 
     * @return The compilation unit holding the source code of the class.
     */
    public JavaClass generateClass() {
        StringBuffer code = new StringBuffer();
        code.append("package " + this.modifierPackageName + ";\n\n");
        appendImports(code);
        code.append("public class " + this.modifierClassName
                + " extends AbstractModifier" + " {\n");
        code.append("\t@Override\n\tpublic byte[] transform(String className, byte[] bytes) {\n");
        // The generated transform only acts when the class name it receives equals the class name
        // of methodToInstrument exactly.
        code.append("\t\tif (className.equals(\"" + methodToInstrument
                .getClassName() + "\")) {\n");
        code.append("\t\t\tClassNode classNode = ASMTreeUtilities.getClassNode(bytes);\n");
        // The lookup uses both name and descriptor, so overloaded methods with the same name are
        // told apart.
        code.append("\t\t\tMethodNode method = ASMTreeUtilities.getMethod(classNode, \""
                + methodToInstrument.getMethodName()
                + "\", \""
                + methodToInstrument.getSignature() + "\");\n");
        code.append("\t\t\tInsnList instructions = method.instructions;\n");

        // All anchor nodes are fetched before any block is inserted, so every insertPosition
        // refers to the unmodified instruction list. For example, blocks at 3 and 7 still anchor
        // on original nodes 3 and 7, even though inserting at 3 shifts later indices.
        for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
            InstrumentBlock block = blocks.get(blockIndex);
            code.append("\t\t\tAbstractInsnNode insertPosition"
                    + blockIndex
                    + " = " + "instructions.get("
                    + block.getInsertPosition() + ");\n");
        }
        // Blocks are inserted last first: each one goes directly after its node, so blocks that
        // share a position run in the order they were added.
        for (int blockIndex = blocks.size() - 1; blockIndex >= 0; blockIndex--) {
            InstrumentBlock block = blocks.get(blockIndex);
            String[] instructions = block.getInstructions();
            // Each block is wrapped in its own braces, so every block can declare a local named
            // insertInstructions, and return-default blocks a label1, without clashing.
            code.append("\t\t\t{\n");
            code.append("\t\t\t\tInsnList insertInstructions = new InsnList();\n");
            for (String instruction : instructions) {
                // Instruction strings are copied verbatim; each must be a complete statement valid
                // in this scope.
                code.append("\t\t\t\t" + instruction + "\n");
            }
            // InsnList.insert with an anchor node places the new nodes directly after that node,
            // so a block runs after the instruction at its index.
            code.append("\t\t\t\tinstructions.insert(insertPosition"
                    + blockIndex
                    + ", insertInstructions);\n");
            code.append("\t\t\t}\n");
        }

        // COMPUTE_MAXS recomputes max stack and locals, which the inserted code can raise.
        // COMPUTE_FRAMES rebuilds the stack map frames, which the jump targets of inserted blocks
        // need in class files of version 51 and later.
        code.append("\t\t\tClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);\n");
        code.append("\t\t\tclassNode.accept(writer);\n");
        code.append("\t\t\treturn writer.toByteArray();\n");
        code.append("\t\t}\n");
        // Any class other than the target yields null rather than its unchanged bytes.
        code.append("\t\treturn null;\n");
        code.append("\t}\n");
        code.append("}\n");

        // FixRunner uses the package and class name carried here to place the source file and to
        // name the modifier to load.
        return new JavaClass(this.modifierPackageName, this.modifierClassName,
                code.toString());
    }

    /**
     * Loads the object reached by a heap path onto the stack.
     * 
     * @param path
     *            The heap path to the object.
     * @return The list of instructions.
     */
    private List<String> loadObjectOnStack(HeapPath path)
            throws UnsupportedOperationException {
        List<String> instructions = new Vector<String>();

        // Elements are handled in path order, and each one pushes or replaces the top of the
        // operand stack, so the emitted sequence leaves the object the path reaches on top.
        for (AbstractHeapPathElement pathElement : path) {
            if (pathElement instanceof ParameterAccess) {
                ParameterAccess parameterAccess = (ParameterAccess) pathElement;
                // The parameter index is used directly as the local variable slot for ALOAD.
                instructions.add("insertInstructions.add(new VarInsnNode("
                        + "ALOAD, " + parameterAccess.getParameterIndex()
                        + "));");
            } else if (pathElement instanceof FieldAccess) {
                FieldAccess fieldAccess = (FieldAccess) pathElement;

                FieldIdentifier fieldIdentifier = fieldAccess
                        .getFieldIdentifier();
                // Static fields are read with GETSTATIC from the field's owner, name and type
                // descriptor, and take nothing from the stack.
                if (fieldAccess.getFieldIdentifier().isStatic()) {
                    instructions.add("insertInstructions.add(new FieldInsnNode("
                            + "GETSTATIC, "
                            + "\""
                            + fieldIdentifier.getClassName()
                            + "\", "
                            + "\"" + fieldIdentifier.getFieldName()
                            + "\", "
                            + "\"" + fieldIdentifier.getType() + "\""
                            + "));");

                } else {
                    // Instance fields are read reflectively. The field name is pushed above the
                    // current object, Util.getFieldValue takes both and returns an Object, and
                    // CHECKCAST narrows that Object back to the field's declared class.
                    instructions.add("insertInstructions.add(new LdcInsnNode("
                            + "\"" + fieldIdentifier.getFieldName()
                            + "\"));");
                    instructions.add("insertInstructions.add(new MethodInsnNode("
                            + "INVOKESTATIC, "
                            + "\""
                            + DEFAULT_PACKAGE.replace('.', '/')
                            + "/"
                            + "Util"
                            + "\", "
                            + "\"getFieldValue\", "
                            + "\"(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;\""
                            + "));");
                    instructions.add("insertInstructions.add(new TypeInsnNode("
                            + "CHECKCAST, "
                            + "\""
                            + getClassNameFromType(fieldIdentifier.getMyType())
                            + "\"));");
                }
            } else if (pathElement instanceof StaticFieldAccess) {
                // static field accesses produce no instructions
            } else {
                // Any other element type aborts the conversion, so the helpers that call this
                // throw before reaching addBlock and register no block.
                throw new UnsupportedOperationException(
                        "Unhandled heap path element type "
                                + pathElement.getClass().getSimpleName());
            }
        }

        return instructions;
    }

    /**
     * Drops the first and last character of an object descriptor to get the internal name that
     * CHECKCAST expects; e.g. "Ljava/lang/String;" becomes "java/lang/String". The assert checks
     * for a complex type only when assertions are enabled.
     */
    protected String getClassNameFromType(MyType type) {
        assert type.isComplexType();
        return type.getTypeString().substring(1,
                type.getTypeString().length() - 1);
    }

    /**
     * Add a code block that tests if a field is null, and if it is returns a
     * default value.
     * 
     * @param path
     * @param insertPosition
     * @param rightValue
     */
    public void addReturnDefaultValueBlock(HeapPath path, Value rightValue,
            MethodIdentifier identifier, int insertPosition) {
        // Wraps the identifier in a MethodInvocation with two empty sets and a CallStack of -1, so
        // both overloads share one implementation.
        MethodInvocation invocation = new MethodInvocation(identifier,
                new HashSet<>(), new HashSet<>(), new CallStack(-1));
        addReturnDefaultValueBlock(path, rightValue, invocation, insertPosition);
    }

    /**
     * Add a code block that tests if a field is null, and if it is returns a
     * default value.
     * 
     * @param path
     * @param insertPosition
     * @param rightValue
     * @param invocation
     */
    public void addReturnDefaultValueBlock(HeapPath path, Value rightValue,
            MethodInvocation invocation, int insertPosition) {
        List<String> instructions = new Vector<String>();
        MyType type = path.getAccessedType();
        // Paths whose accessed type is not complex are rejected before any instruction is built.
        if (!type.isComplexType()) {
            throw new UnsupportedOperationException(
                    "Can only handle checks for complex types.");
        }

        // The accessed object path is appended to a clone, so the caller's path is left unchanged.
        // For example, a path to this.a plus an accessed path with field b loads this.a.b.
        if (invocation.getAccessedObjectPath() != null) {
            HeapPath newPath = (HeapPath) path.clone();
            for (AbstractHeapPathElement element : invocation
                    .getAccessedObjectPath()) {
                newPath.appendElement(element);
            }
            instructions.addAll(loadObjectOnStack(newPath));
        } else {
            instructions.addAll(loadObjectOnStack(path));
        }

        MyType accessedType = path.getAccessedType();
        if (accessedType.isComplexType()) {
            if (rightValue.isNullReference()) {
                throw new UnsupportedOperationException(
                        "Can not handle complex values other than null.");
            }
            // The label is local to the block's braces in the generated code, so several such
            // blocks can coexist in one transform.
            instructions.add("LabelNode label1 = new LabelNode();");
            // IFNONNULL pops the loaded reference and jumps past the early return when it is not
            // null; when it is null, the default-value return below runs.
            instructions.add("insertInstructions.add(new JumpInsnNode("
                    + "IFNONNULL, label1));");
            // The return opcode and constant are chosen from the return type of the invocation's
            // identifier.
            instructions.addAll(getReturnDefaultValueInstructions(invocation
                    .getIdentifier()));
            instructions.add("insertInstructions.add(label1);");
            addBlock(instructions.toArray(new String[instructions.size()]),
                    insertPosition);
        } else if (accessedType.isArrayType()) {
            throw new UnsupportedOperationException(
                    "Can not handle array fields.");
        } else {
            throw new UnsupportedOperationException(
                    "Can not handle primitive fields.");
        }
    }

    /**
     * Returns the instructions that set and return a default value for the
     * return value of the given method identifier.
     * 
     * @param identifier
     *            The method identifier which return default value instructions
     *            this method returns.
     * @return The instructions representing the default return value.
     */
    public List<String> getReturnDefaultValueInstructions(
            MethodIdentifier identifier) {
        List<String> instructions = new Vector<String>();
        // The return type is a JVM descriptor. For example, "Ljava/lang/String;" and "[I" give
        // ACONST_NULL then ARETURN, and "J" gives LCONST_0 then LRETURN. "Z" matches none of the
        // listed types and reaches the exception.
        String returnType = identifier.getReturnType();
        if (returnType.equals("V")) {
            // void, so no return value necessary
            instructions.add("insertInstructions.add(new InsnNode(RETURN));");
        } else if (returnType.startsWith("L") || returnType.startsWith("[")) {
            // object or array
            instructions.add("insertInstructions.add(new InsnNode("
                    + "ACONST_NULL));");
            instructions.add("insertInstructions.add(new InsnNode(ARETURN));");
        } else if (returnType.equals("I") || returnType.equals("B")
                || returnType.equals("S") || returnType.equals("C")) {
            // int, byte, short, or char
            instructions.add("insertInstructions.add(new InsnNode(ICONST_0));");
            instructions.add("insertInstructions.add(new InsnNode(IRETURN));");
        } else if (returnType.equals("J")) {
            // long
            instructions.add("insertInstructions.add(new InsnNode(LCONST_0));");
            instructions.add("insertInstructions.add(new InsnNode(LRETURN));");
        } else if (returnType.equals("D")) {
            // double
            instructions.add("insertInstructions.add(new InsnNode(DCONST_0));");
            instructions.add("insertInstructions.add(new InsnNode(DRETURN));");
        } else if (returnType.equals("F")) {
            // float
            instructions.add("insertInstructions.add(new InsnNode(FCONST_0));");
            instructions.add("insertInstructions.add(new InsnNode(FRETURN));");
        } else {
            throw new UnsupportedOperationException("Unhandled return type "
                    + returnType);
        }
        return instructions;
    }

    /**
     * Add a code block that executes a method call.
     * 
     * @param path
     * @param insertPosition
     * @param invocation
     */
    public void addMethodCallBlock(HeapPath path, MethodInvocation invocation,
            int insertPosition) {
        MethodIdentifier identifier = invocation.getIdentifier();
        // The descriptor must contain "()", so only zero-argument methods pass. For example, "()V"
        // is accepted and "(I)V" is rejected, and no arguments besides the receiver need pushing.
        if (identifier.getSignature().indexOf("()") == -1) {
            throw new UnsupportedOperationException(
                    "Can only handle method calls that don't take parameters.");
        }
        List<String> instructions = new Vector<String>();
        if (invocation.getAccessedObjectPath() != null) {
            HeapPath newPath = (HeapPath) path.clone();
            for (AbstractHeapPathElement element : invocation
                    .getAccessedObjectPath()) {
                newPath.appendElement(element);
            }
            instructions.addAll(loadObjectOnStack(newPath));
        } else {
            instructions.addAll(loadObjectOnStack(path));
        }
        String opCode = null;
        // Static methods get INVOKESTATIC; every other method gets INVOKEVIRTUAL.
        if (identifier.isStatic()) {
            opCode = "INVOKESTATIC";
        } else {
            opCode = "INVOKEVIRTUAL";
        }
        // The receiver is cast to the method's owner class, whatever static type the loaded path
        // produced.
        instructions.add("insertInstructions.add(new TypeInsnNode("
                + "CHECKCAST, " + "\"" + identifier.getClassName() + "\"));");
        instructions.add("insertInstructions.add(new MethodInsnNode("
                + opCode + ", " + "\"" + identifier.getClassName() + "\" , "
                + "\"" + identifier.getMethodName() + "\" , " + "\""
                + identifier.getSignature() + "\"));");
        addBlock(instructions.toArray(new String[instructions.size()]),
                insertPosition);
    }

    /**
     * Builds a fixed path of two instance field accesses on one class; within this class only main
     * calls it.
     */
    private static HeapPath getAccessedObjectPath() {
        // org/apache/mina/transport/AbstractBindTest.two : Lorg/apache/mina/common/IoAcceptor;
        // get after it: org/apache/mina/transport/AbstractBindTest.one : Lorg/apache/mina/common/IoAcceptor;
        FieldIdentifier fieldIdentifier = new FieldIdentifier(
                "org/apache/mina/transport/AbstractBindTest", "two",
                "Lorg/apache/mina/common/IoAcceptor;", false);
        FieldAccess fieldAccess = new FieldAccess(null, 0, fieldIdentifier,
                false);
        fieldIdentifier = new FieldIdentifier(
                "org/apache/mina/transport/AbstractBindTest", "one",
                "Lorg/apache/mina/common/IoAcceptor;", false);
        FieldAccess secondFieldAccess = new FieldAccess(fieldAccess, 0,
                fieldIdentifier, false);
        return new HeapPath(secondFieldAccess);
    }

    /**
     * Return true if the modifier has instruments blocks. Should be checked
     * before the generated class is used.
     * 
     * @return True if there are instrument blocks.
     */
    public boolean hasBlocks() {
        // True once any block has been registered, whether through addBlock directly or through
        // one of the helpers.
        if (this.blocks.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Main method for testing code generation.
     * 
     * @param args
     *            The command line arguments.
     */
    public static void main(String[] args) {
        // Targets a void method and adds one call block at instruction index 15. The receiver path
        // is this.acceptor extended by the fixed accessed path, and the generated source is
        // printed.
        MethodIdentifier methodIdentifier = new MethodIdentifier(
                "org/apache/mina/transport/AbstractBindTest",
                "testAnonymousBind", "()V", 0);
        MethodIdentifier callMethodIdentifer = new MethodIdentifier(
                "org/apache/mina/common/support/BaseIoAcceptor",
                "bind", "()V", 0);
        FieldIdentifier fieldIdentifier = new FieldIdentifier(
                "org/apache/mina/transport/AbstractBindTest", "acceptor",
                "Lorg/apache/mina/common/IoAcceptor;", false);
        FieldAccess fieldAccess = new FieldAccess(null, 0, fieldIdentifier,
                false);
        HeapPath path = new HeapPath(new ThisAccess(null, methodIdentifier, 0));
        path.appendElement(fieldAccess);

        MethodInvocation invocation = new MethodInvocation(callMethodIdentifer,
                new HashSet<>(), new HashSet<>(), new CallStack(-1));

        invocation.setAccessedObjectPath(getAccessedObjectPath());

        BasicModifierGenerator generator = new BasicModifierGenerator(
                "MethodCallInjector", methodIdentifier);
        generator.addMethodCallBlock(path, invocation, 15);
        JavaClass javaClass = generator.generateClass();
        System.out.println(javaClass.getContent());
    }
}
