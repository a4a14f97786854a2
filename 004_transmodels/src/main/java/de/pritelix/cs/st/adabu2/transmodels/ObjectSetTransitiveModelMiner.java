package de.pritelix.cs.st.adabu2.transmodels;

import de.pritelix.cs.st.adabu2.hoare.HoareTuple;

import java.io.File;
import java.util.HashSet;

/**
 * A miner that builds models only for objects whose ids are in the accepted set.
 */
public class ObjectSetTransitiveModelMiner extends TransitiveModelMiner {

    private HashSet<Integer> acceptedObjectIds;

    public ObjectSetTransitiveModelMiner(final File traceFile, final int maxHeapPathLength,
            final HashSet<Integer> someAcceptedObjectIds) {
        super(traceFile, maxHeapPathLength);
        this.acceptedObjectIds = someAcceptedObjectIds;
    }

    @Override
    protected boolean includeTuple(final HoareTuple tuple, final int threadId) {
        // The id filter runs first. Tuples on other objects are rejected without the call stack
        // scan in the base check.
        if (isInterestingObject(tuple.getThisObjectId())) {
            if (super.includeTuple(tuple, threadId)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isInterestingObject(final int objectId) {
        // The int id is boxed here to look it up in the set. As in TypeTransitiveModelMiner,
        // objects without a known state are rejected: their class is unknown.
        return acceptedObjectIds.contains(objectId) && getObjectState(objectId) != null;
    }

}
