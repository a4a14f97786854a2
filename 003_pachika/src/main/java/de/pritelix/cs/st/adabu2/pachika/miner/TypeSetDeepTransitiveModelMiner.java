/*
 * Narrows the deep transitive miner to objects of chosen types. An object is interesting only when
 * its state is known, its type is complex, and its class name, with dots turned into slashes, is
 * in acceptedTypes.
 */
package de.pritelix.cs.st.adabu2.pachika.miner;

import de.pritelix.cs.st.adabu2.eval.models.ObjectState;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;
import org.softevo.util.asm.MyType;

public class TypeSetDeepTransitiveModelMiner extends
        DeepTransitiveModelMiner {

    private HashSet<String> acceptedTypes;

    public TypeSetDeepTransitiveModelMiner(File traceFile,
            int maxHeapPathLength, Pattern finalizerMethodPattern,
            HashSet<String> acceptedTypes) {
        super(traceFile, maxHeapPathLength, finalizerMethodPattern);
        this.acceptedTypes = acceptedTypes;
    }

    @Override
    protected boolean isInterestingObject(Integer objectId) {
        ObjectState objectState = getObjectState(objectId);
        if (objectState != null) {
            MyType type = objectState.getType();
            if (type.isComplexType()) {
                Type asmType = type.getAsmType();
                // java.util.List becomes java/util/List, so acceptedTypes must hold
                // slash-separated names.
                String className = asmType.getClassName().replace('.', '/');
                if (this.acceptedTypes.contains(className)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

}
