/*
 * Restricts the deep transitive miner to objects whose ids appear in a caller-given set, which is
 * kept by reference, so changing that set later changes which ids are accepted.
 */
package de.pritelix.cs.st.adabu2.pachika.miner;

import java.io.File;
import java.util.HashSet;

public class ObjectSetDeepTransitiveModelMiner extends
        DeepTransitiveModelMiner {

    private HashSet<Integer> acceptedObjectIds;

    public ObjectSetDeepTransitiveModelMiner(File traceFile,
            int maxHeapPathLength, HashSet<Integer> acceptedObjectIds) {
        super(traceFile, maxHeapPathLength);
        this.acceptedObjectIds = acceptedObjectIds;
    }

    @Override
    protected boolean isInterestingObject(Integer objectId) {
        if (this.acceptedObjectIds.contains(objectId)) {
            return true;
        }
        return false;
    }

}
