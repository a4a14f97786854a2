/*
 * Reads a trace and groups created object ids by the class name reported with each object-created
 * event, after the parent has handled that event; getTypeSet returns the live map.
 */
package de.pritelix.cs.st.adabu2.pachika.miner;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TypeSetMiner extends AbstractTraceFileReader {

    private Map<String, Set<Integer>> typeSet;

    public TypeSetMiner(File traceFile) {
        super(traceFile);
        this.typeSet = new HashMap<String, Set<Integer>>();
    }

    @Override
    protected void handleObjectCreatedEvent(Integer threadId,
            Integer newObjectId, String className, int newSiteId) {
        super.handleObjectCreatedEvent(threadId, newObjectId, className,
                newSiteId);
        Set<Integer> objectIds = this.typeSet.get(className);
        // The first object of a class creates its set, and a repeated id for the same class is
        // stored only once.
        if (objectIds == null) {
            objectIds = new HashSet<Integer>();
            this.typeSet.put(className, objectIds);
        }
        objectIds.add(newObjectId);
    }

    public Map<String, Set<Integer>> getTypeSet() {
        return this.typeSet;
    }

}
