package de.pritelix.cs.st.adabu2.eval.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The objects visible at one point of a run, each under the way it was reached.
 */
public class VisibleObjectSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<RuntimeAccessType, State> visibleObjects;

    public VisibleObjectSet(HashMap<RuntimeAccessType, State> visibleObjects) {
        this.visibleObjects = visibleObjects;
    }

    public HashMap<RuntimeAccessType, State> getVisibleObjects() {
        return visibleObjects;
    }
}
