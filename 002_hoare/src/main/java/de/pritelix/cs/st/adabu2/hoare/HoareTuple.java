package de.pritelix.cs.st.adabu2.hoare;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;

import java.util.HashMap;

import org.softevo.util.asm.MethodIdentifier;

/**
 * What one method invocation did: the values it read before writing them
 * (the precondition) and the values it wrote (the postcondition), each
 * keyed by the heap path through which the method reached them, together
 * with its parameters, its returned value and the call stack, the invocation itself on top.
 */
public class HoareTuple {

    private CallStack callStack;

    private HashMap<HeapPath, Value> fieldsRead;

    private HashMap<HeapPath, Value> fieldsWritten;

    private HashMap<HeapPath, Value> parameters;

    private Value returnValue;

    private InvokedMethod activeMethod;

    private int thisObjectId;

    public HoareTuple(final CallStack callStack,
            final HashMap<HeapPath, Value> fieldsRead,
            final HashMap<HeapPath, Value> fieldsWritten,
            final HashMap<HeapPath, Value> parameters, final Value returnValue,
            final InvokedMethod activeMethod) {
        this.callStack = callStack;
        this.fieldsRead = fieldsRead;
        this.fieldsWritten = fieldsWritten;
        this.parameters = parameters;
        this.returnValue = returnValue;
        this.activeMethod = activeMethod;
    }

    public CallStack getCallStack() {
        return callStack;
    }

    public HashMap<HeapPath, Value> getFieldsRead() {
        return fieldsRead;
    }

    public HashMap<HeapPath, Value> getFieldsWritten() {
        return fieldsWritten;
    }

    public HashMap<HeapPath, Value> getParameters() {
        return parameters;
    }

    /**
     * @return the returned value, null for void methods
     */
    public Value getReturnValue() {
        return returnValue;
    }

    public InvokedMethod getActiveMethod() {
        return activeMethod;
    }

    public MethodIdentifier getInvokedMethod() {
        return activeMethod.getIdentifier();
    }

    public int getThisObjectId() {
        return thisObjectId;
    }

    public void setThisObjectId(final int thisObjectId) {
        this.thisObjectId = thisObjectId;
    }

    @Override
    public String toString() {
        return activeMethod + " {" + fieldsRead + "} {" + fieldsWritten + "}";
    }
}
