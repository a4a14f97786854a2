package de.pritelix.cs.st.adabu2.transmodels;

import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.hoare.HoareTuple;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.softevo.util.asm.MyType;

public class TypeTransitiveModelMiner extends TransitiveModelMiner {

    /**
     * A null pattern accepts every type.
     */
    private Pattern acceptedTypePattern;

    /**
     * Creates a mining system, considering a maximum heap path length, and
     * accepting only these types that match the pattern.
     * 
     * @param traceFile The trace that is the input of the system.
     * @param maxHeapPathLength The maximum heap path length.
     * @param acceptedTypePattern The pattern of the accepted types.
     */
    public TypeTransitiveModelMiner(File traceFile, int maxHeapPathLength,
            Pattern acceptedTypePattern) {
        super(traceFile, maxHeapPathLength);
        this.acceptedTypePattern = acceptedTypePattern;
    }
    
    @Override
    protected boolean includeTuple(HoareTuple tuple, int threadId) {
        // Tuples are filtered by the type of their this object before the superclass's own checks
        // run.
        if (isInterestingObject(tuple.getThisObjectId())) {
            return super.includeTuple(tuple, threadId);
        } else {
            return false;
        }
    }
    
    protected boolean isInterestingObject(int objectId) {
        ObjectState objectState = getObjectState(objectId);
        if (objectState != null) {
            return isTypeAccepted(objectState.getType());
        } else {
            // Objects without a known state are rejected.
            return false;
        }
    }
    
    protected boolean isTypeAccepted(MyType type) {
        if (acceptedTypePattern != null) {
            String className = getClassNameFromType(type);
            Matcher matcher = acceptedTypePattern.matcher(className);
            // matches() must cover the whole class name, not just a part of it.
            return matcher.matches();
        } else {
            return true;
        }
    }


}
