/*
 * Turns trace event callbacks into one human-readable line each on standard output, mostly
 * prefixed with the thread id of the event. Each handler builds a tag such as METHODSTART or FWINT
 * followed by the event's fields and passes it to print, while purge and trace-end events are
 * written directly without a thread id and finalize events print nothing. The method start, method
 * end and exceptional end handlers also call the superclass handlers, which work on the inherited
 * per-thread call stacks. The call-site handler stores the latest call site id per thread in an
 * inherited map.
 */
package de.pritelix.cs.st.adabu2.eval;

import java.io.File;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;

public class DisplayTraceFileReader extends AbstractTraceFileReader {

    /**
     * Initialized to true and not assigned again in this class, so print prefixes every line it
     * writes with the thread id.
     */
    private boolean displayThreadIds = true;

    public DisplayTraceFileReader(File traceFile) {
        super(traceFile);
    }

    /**
     * Writes the line as "threadId: message"; a null threadId prints as "null" through string
     * concatenation.
     */
    protected void print(String message, Integer threadId) {
        if (this.displayThreadIds) {
            System.out.print(threadId + ": ");
        }
        System.out.println(message);
    }

    /**
     * Object array events print the int value, while the primitive array handlers print only the
     * array id and index; className is not printed here.
     */
    @Override
    protected void handleArrayWriteObjectEvent(Integer threadId,
            Integer arrayId, int index, int value, String className) {
        print("AWOBJECT:\tTargetArrayId :" + arrayId + "\tIndex:" + index
                + "\tValue:" + value, threadId);
    }

    /**
     * The double value is dropped; every primitive array read and write handler follows this
     * pattern, differing only in its tag.
     */
    @Override
    protected void handleArrayWriteDoubleEvent(Integer threadId,
            Integer arrayId, int index, double value) {
        print("AWDOUBLE:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayWriteFloatEvent(Integer threadId,
            Integer arrayId, int index, float value) {
        print("AWFLOAT:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayWriteLongEvent(Integer threadId, Integer arrayId,
            int index, long value) {
        print("AWLONG:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayWriteIntEvent(Integer threadId, Integer arrayId,
            int index, int value) {
        print("AWINT:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayWriteCharEvent(Integer threadId,
            Integer arrayId, int index, char value) {
        print("AWCHAR:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayWriteShortEvent(Integer threadId,
            Integer arrayId, int index, short value) {
        print("AWSHORT:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayWriteByteEvent(Integer threadId,
            Integer arrayId, int index, byte value) {
        print("AWBYTE:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    /**
     * Same layout as the object write line, with the AROBJECT tag.
     */
    @Override
    protected void handleArrayReadObjectEvent(Integer threadId,
            Integer arrayId, int index, int value, String className) {
        print("AROBJECT:\tTargetArrayId :" + arrayId + "\tIndex:" + index
                + "\tValue:" + value, threadId);
    }

    /**
     * Primitive array reads mirror the writes: the tag, array id and index only.
     */
    @Override
    protected void handleArrayReadDoubleEvent(Integer threadId,
            Integer arrayId, int index, double value) {
        print("ARDOUBLE:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayReadFloatEvent(Integer threadId,
            Integer arrayId, int index, float value) {
        print("ARFLOAT:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayReadLongEvent(Integer threadId, Integer arrayId,
            int index, long value) {
        print("ARLONG:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    /**
     * Purge events carry no thread id, so this writes directly instead of through print, and the
     * line has no thread prefix.
     */
    @Override
    protected void handlePurgeEvent(Integer objectId) {
        System.out.println("PURGE:  " + "\tObjectId:" + objectId);
    }

    @Override
    protected void handleArrayReadIntEvent(Integer threadId, Integer arrayId,
            int index, int value) {
        print("ARINT:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayReadCharEvent(Integer threadId, Integer arrayId,
            int index, char value) {
        print("ARCHAR:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayReadShortEvent(Integer threadId, Integer arrayId,
            int index, short value) {
        print("ARSHORT:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    @Override
    protected void handleArrayReadByteEvent(Integer threadId, Integer arrayId,
            int index, byte value) {
        print("ARBYTE:\tTargetArrayId :" + arrayId + "\tIndex:" + index,
                threadId);
    }

    /**
     * The new array's id is printed under the TargetArrayId label used by the other array lines,
     * followed by the type descriptor as given.
     */
    @Override
    protected void handleArrayCreatedEvent(Integer threadId, int newArrayId,
            String typeDesc) {
        print("ARRCREATE:\tTargetArrayId :" + newArrayId + "\tTypeDesc:"
                + typeDesc, threadId);
    }

    /**
     * A return event lists only the returned object's id.
     */
    @Override
    protected void handleObjectReturnedEvent(Integer threadId,
            int returnedObjectId) {
        print("OBJRETURN:\tObjectId:" + returnedObjectId, threadId);
    }

    /**
     * The line lists the object id, then the creation site id, then the class name, which is not
     * the order of the parameters.
     */
    @Override
    protected void handleObjectCreatedEvent(Integer threadId,
            Integer newObjectId, String className, int newSiteId) {
        print("OBJCREATE:\tObjectId:" + newObjectId + "\tNewSiteId:"
                + newSiteId + "\tClassName:" + className, threadId);
    }

    /**
     * The passed value is printed under the ObjectId label and comes before the parameter id, the
     * reverse of the argument order.
     */
    @Override
    protected void handleObjectParameterPassedEvent(Integer threadId,
            int parameterId, int value) {
        print("PARAMETER:\tObjectId:" + value + "\tParameterId:" + parameterId,
                threadId);
    }

    /**
     * Field events, unlike array events, print the value for every type; the object variant again
     * leaves out className.
     */
    @Override
    protected void handleFieldWriteObjectEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, int value,
            String className) {
        print("FWOBJECT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    /**
     * Field read and write lines share one layout of target object id, field identifier and value,
     * differing only in the tag.
     */
    @Override
    protected void handleFieldReadDoubleEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, double value) {
        print("FRDOUBLE:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldReadFloatEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, float value) {
        print("FRFLOAT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldReadLongEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, long value) {
        print("FRLONG:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldReadIntEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, int value) {
        print("FRINT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldReadCharEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, char value) {
        print("FRCHAR:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldReadShortEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, short value) {
        print("FRSHORT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldReadByteEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, byte value) {
        print("FRBYTE:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    /**
     * Boolean values print as true or false through string concatenation.
     */
    @Override
    protected void handleFieldReadBooleanEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, boolean value) {
        print("FRBOOL:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    /**
     * Object field reads print the int value and leave out className, the same as object field
     * writes.
     */
    @Override
    protected void handleFieldReadObjectEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, int value,
            String className) {
        print("FROBJECT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteDoubleEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, double value) {
        print("FWDOUBLE:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteFloatEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, float value) {
        print("FWFLOAT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteLongEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, long value) {
        print("FWLONG:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteIntEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, int value) {
        print("FWINT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteCharEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, char value) {
        print("FWCHAR:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteShortEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, short value) {
        print("FWSHORT:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    @Override
    protected void handleFieldWriteByteEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, byte value) {
        print("FWBYTE:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    /**
     * Same layout as the other field writes, with the FWBOOL tag.
     */
    @Override
    protected void handleFieldWriteBooleanEvent(Integer threadId,
            Integer targetObjectId, FieldIdentifier identifier, boolean value) {
        print("FWBOOL:\tTargObjId:" + targetObjectId + "\tIdentifier:"
                + identifier + "\tValue:" + value, threadId);
    }

    /**
     * Records this call site as the thread's latest, replacing any earlier entry for that thread,
     * before printing it.
     */
    @Override
    protected void handleCallSiteIdEvent(Integer threadId, Integer callSiteId) {
        this.threadIdToCallSiteMap.put(threadId, callSiteId);
        print("CALLSITE:\tCallSiteId" + callSiteId, threadId);
    }

    /**
     * Finalize events are consumed with no output and no state change.
     */
    @Override
    protected void handleFinalizedEvent(Integer threadId, Integer objectId) {
    }

    @Override
    protected void handleExceptionalMethodEndEvent(Integer threadId,
            String exceptionClassName) {
        // The top of the thread's call stack is read before the superclass handler runs, so the
        // line names the invocation being ended; the thread needs a non-empty stack here, since
        // Stack.peek throws EmptyStackException otherwise.
        print("EXMETHODEND:\t" + this.threadIdToCallStackMap.get(threadId).peek()
                + " " + exceptionClassName, threadId);
        super.handleExceptionalMethodEndEvent(threadId, exceptionClassName);
    }

    @Override
    protected void handleMethodEndEvent(Integer threadId,
            MethodIdentifier identifier) {
        CallStack callStack = this.threadIdToCallStackMap.get(threadId);
        // The active invocation is captured before delegating, so the printed receiver id comes
        // from the stack as it stood when the end event arrived, whatever the superclass handler
        // then does to it.
        InvokedMethod activeMethod = callStack.peek();
        super.handleMethodEndEvent(threadId, identifier);
        print("METHODEND:\t" + identifier + "@" + activeMethod.getThisObjectId(),
                threadId);
    }

    @Override
    protected void handleMethodStartEvent(Integer threadId,
            MethodIdentifier identifier, int thisObjectId) {
        // Delegates first and then prints the identifier and receiver id from the event's
        // arguments, not from the stack.
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
        print("METHODSTART:\t" + identifier + "@" + thisObjectId, threadId);
    }

    @Override
    protected void handleTraceEnd() {
        // The trace-end callback has no thread id, so this prints directly without a prefix.
        System.out.println("Trace End.");
    }
}
