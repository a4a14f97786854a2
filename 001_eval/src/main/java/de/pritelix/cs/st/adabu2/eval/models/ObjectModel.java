/*
 * Holds a class name, a graph with object states as nodes and method sets as edge labels, the
 * start and final states, and an array flag, all exactly as passed to the constructor. The getters
 * return the stored references themselves, so changes made through the graph from getModel show in
 * this model.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import org.softevo.util.datastructures.Graph;

/**
 * The states of the objects of one class and the methods that lead from one state to another.
 */
public class ObjectModel {

    private final String className;

    private final Graph<ObjectState, MethodIdentifierSet> model;

    private final ObjectState startingState;

    private final ObjectState finalState;

    private final boolean isArrayModel;

    public ObjectModel(String className, Graph<ObjectState, MethodIdentifierSet> model, ObjectState startingState,
            ObjectState finalState, boolean isArrayModel) {
        this.className = className;
        this.model = model;
        this.startingState = startingState;
        this.finalState = finalState;
        this.isArrayModel = isArrayModel;
    }

    public String getClassName() {
        return className;
    }

    public Graph<ObjectState, MethodIdentifierSet> getModel() {
        return model;
    }

    public ObjectState getStartingState() {
        return startingState;
    }

    public ObjectState getFinalState() {
        return finalState;
    }

    public boolean isArrayModel() {
        return isArrayModel;
    }
}
