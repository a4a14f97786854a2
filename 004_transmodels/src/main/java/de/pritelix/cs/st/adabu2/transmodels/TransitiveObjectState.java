package de.pritelix.cs.st.adabu2.transmodels;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.AbstractHeapPathElement;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ThisAccess;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.softevo.util.collections.Util;

public class TransitiveObjectState
    implements
        Serializable,
        Cloneable {
    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 3042237591155032396L;

    /** The values the certain heap paths had at this state. */
    private HashMap<HeapPath, Value> fieldValues;

    /**
     * An unmodifiable collection of field values for certain heap paths.
     */
    private Map<HeapPath, Value> unmodifiableValues;

    /**
     * The object's object id.
     */
    private int objectId;

    /** Cached hash code. */
    private int hashCode = 0;
    
    /**
     * Not part of equals or hashCode. It only orders states, for example when a model is
     * minimized.
     */
    private int temporalOrderNumber = 0;

    /**
     * If the flag is set the hash code does not have to be recomputed.
     */
    private boolean isHashCodeUpToDate = false;

    /**
     * Constructs an empty TransitiveObjectState for the given object id and
     * temporal order number.
     * 
     * @param objectId The object's object id.
     * 
     * @param temporalOrderNumber
     *                The number for ordering of states in a tailored transitive
     *                object graph.
     *                
     */
    public TransitiveObjectState(
            int objectId, int temporalOrderNumber) {
        this(objectId);
        this.temporalOrderNumber = temporalOrderNumber;
    }

    /**
     * Creates an empty object state for the given object id.
     *
     * @param objectId The object id.
     */
    public TransitiveObjectState(int objectId) {
        this.objectId = objectId;
        this.fieldValues = new HashMap<HeapPath, Value>();
        // A read-only view over fieldValues, so readers of getFieldValues() see later changes but
        // cannot make them.
        this.unmodifiableValues = Collections.unmodifiableMap(this.fieldValues);
    }

    /**
     * Gets the unmodifiable field values.
     * 
     * @return The unmodifiable field values.
     */
    public Map<HeapPath, Value> getFieldValues() {
        return this.unmodifiableValues;
    }

    /**
     * Adds the given field values to the stored ones.
     * 
     * @param newValues
     *                The field values to set.
     */
    public void setFieldValues(Map<HeapPath, Value> newValues) {
        // Merges rather than replaces: paths absent from newValues keep their values. Each mutator
        // clears the cached hash code.
        this.fieldValues.putAll(newValues);
        this.isHashCodeUpToDate = false;
    }

    /**
     * Sets the field value for the given heap path.
     * 
     * @param path
     *                The heap path that represents the access to the
     *                field.
     * @param value
     *                The field value to set.
     */
    public void setFieldValue(HeapPath path, Value value) {
        // Changing values changes equals and hashCode. Do not mutate a state while it is a key in
        // a graph or hash map, or lookups will miss it.
        this.fieldValues.put(path, value);
        this.isHashCodeUpToDate = false;
    }

    /**
     * Gets the field value for the given heap path. Null, if no value is
     * available.
     * 
     * @param path
     *                The heap path.
     * @return Field value. Null, if no value is available for the path.
     */
    public Value getFieldValue(HeapPath path) {
        return this.fieldValues.get(path);
    }

    public boolean containsValueForPath(HeapPath path) {
        return this.fieldValues.containsKey(path);
    }

    /**
     * Joins element names with dots, e.g. this.items.size. Other element kinds add no text but
     * still get a separator.
     */
    private String getPathString(HeapPath path) {
        StringBuffer result = new StringBuffer();
        Iterator<AbstractHeapPathElement> pathIterator = path.iterator();
        while (pathIterator.hasNext()) {
            AbstractHeapPathElement element = pathIterator.next();
            if (element instanceof FieldAccess) {
                FieldAccess access = (FieldAccess) element;
                result.append(access.getFieldIdentifier().getFieldName());
            } else if (element instanceof ThisAccess) {
                result.append("this");
            }
            if (pathIterator.hasNext()) {
                result.append(".");
            }
        }
        return result.toString();
    }

    /**
     * The string representation of the state is composed as a sorted sequence
     * of pairs of heap paths and values, separated by commas: path1: value1,
     * path2: value2.
     */
    @Override
    public String toString() {
        // Any failure while formatting, such as a null value, returns the exception text instead
        // of throwing.
        try {
            StringBuffer result = new StringBuffer();
            Vector<HeapPath> paths = new Vector<HeapPath>(this.fieldValues
                    .keySet());
            // Sorted so that equal states print the same regardless of hash map order.
            Collections.sort(paths);
            for (int i = 0; i < paths.size(); i++) {
                HeapPath path = paths.get(i);
                result.append(getPathString(path) + ": "
                        + this.fieldValues.get(path).getData());
                if (i < paths.size() - 1) {
                    result.append(',');
                }
            }
            return result.toString();
        } catch (Throwable exception) {
            return exception.toString();
        }
    }

    /**
     * Checks that both states have the same values for the same heap paths.
     * A hashCode() comparison is done before to quickly reject impossible
     * equalities.
     */
    @Override
    public boolean equals(Object object) {
        // Only the path-to-value map is compared. objectId and temporalOrderNumber are ignored, so
        // states of different objects with the same values are equal.
        if (object == null) {
            return false;
        }
        if (!(object instanceof TransitiveObjectState)) {
            return false;
        }
        TransitiveObjectState state = (TransitiveObjectState) object;
        if (state.hashCode() != hashCode()) {
            return false;
        }
        if (this.fieldValues.size() != state.fieldValues.size()) {
            return false;
        }
        for (HeapPath path : this.fieldValues.keySet()) {
            if (!state.fieldValues.containsKey(path)) {
                return false;
            }
            Value otherValue = state.fieldValues.get(path);
            Value thisValue = this.fieldValues.get(path);
            if (!otherValue.equals(thisValue)) {
                return false;
            }
        }
        return true;
    }
    
    public String toVerboseString() {
        StringBuffer result = new StringBuffer(this.objectId + ":\n");
        Vector<HeapPath> paths = new Vector<HeapPath>(this.fieldValues.keySet());
        Collections.sort(paths);
        for (HeapPath heapPath : paths) {
            Value value = this.fieldValues.get(heapPath);
            for (AbstractHeapPathElement abstractHeapPathElement : heapPath) {
                result.append(abstractHeapPathElement.toString());
                result.append("#");
            }
            result.append("@" + heapPath.hashCode());
            result.append(" ");
            result.append(value + "@" + value.hashCode());
            result.append("\n");
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same inputs as equals and is recomputed after any mutator clears the flag.
        if (!this.isHashCodeUpToDate) {
            this.hashCode = 13;
            this.hashCode = Util.updateHash(this.hashCode, this.fieldValues
                    .size());
            this.hashCode = Util.updateHash(this.hashCode, this.fieldValues
                    .entrySet().hashCode());
            this.isHashCodeUpToDate = true;
        }
        return this.hashCode;
    }
    
    @Override
    public Object clone() {
        // The copy gets its own map, but HeapPath and Value objects are shared. The hash cache can
        // be carried over because the values are identical.
        TransitiveObjectState clone = new TransitiveObjectState(this.objectId);
        clone.fieldValues.putAll(this.fieldValues);
        clone.hashCode = this.hashCode;
        clone.isHashCodeUpToDate = this.isHashCodeUpToDate;
        clone.temporalOrderNumber = this.temporalOrderNumber;
        return clone;
    }
    
    /**
     * Creates a copy and replaces the heap paths that start with a
     * {@link ThisAccess} by clones with explicit <tt>this</tt> references.
     * @return A copy of the state with all {@link ThisAccess} paths replaced.
     */
    public TransitiveObjectState replaceThisReferences() {
        // The order number is kept so the copy sorts where the original did. If a rewritten path
        // equals a key already present, the later put in iteration order wins.
        TransitiveObjectState clone = new TransitiveObjectState(this.objectId);
        clone.isHashCodeUpToDate = false;
        clone.objectId = this.objectId;
        clone.temporalOrderNumber = this.temporalOrderNumber;
        for (HeapPath path : this.fieldValues.keySet()) {
            Value value = this.fieldValues.get(path);
            if (path.startsWithThisAccess()) {
                path = path.getCloneWithExpliciteThisReferences();
            }
            clone.fieldValues.put(path, value);
        }
        return clone;
    }
    
    /**
     * Checks if this state subsumes the given state. This is, if the state has
     * at least as many values as the given state and if it has the same values
     * as the given one for all heap paths that occur in both states.
     * 
     * @param state
     *                The given state.
     * @return If this state subsumes the given one.
     */
    public boolean subsumes(TransitiveObjectState state) {
        // Paths of the given state that are missing here are skipped, so only shared paths must
        // agree. Examples: {a:1,b:2} subsumes {a:1} and also {c:3}, but {a:1} never subsumes
        // {a:1,b:2} because it has fewer values. Every state subsumes an empty state.
        if (this.fieldValues.size() < state.fieldValues.size()) {
            return false;
        }
        for (HeapPath path : state.fieldValues.keySet()) {
            if (!this.fieldValues.containsKey(path)) {
                continue;
            }
            Value anotherValue = state.fieldValues.get(path);
            Value thisValue = this.fieldValues.get(path);
            if (!anotherValue.equals(thisValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the value for the given heap path.
     * @param path The heap path the value of which is to be removed.
     * @return If the state contained a field with the given path.
     */
    public boolean removeField(HeapPath path) {
        if (this.fieldValues.containsKey(path)) {
            this.fieldValues.remove(path);
            this.isHashCodeUpToDate = false;
            return true;
        }
        return false;
    }
    
    public void clearAllFieldValues() {
        this.fieldValues.clear();
        this.isHashCodeUpToDate = false;
    }
    
    public int getObjectId() {
        return objectId;
    }
    
    public int getTemporalOrderNumber() {
        return this.temporalOrderNumber;
    }
    
    public void setTemporalOrderNumber(int temporalOrderNumber) {
        this.temporalOrderNumber = temporalOrderNumber;
    }
    
    private Set<HeapPath> getComplexFields() {
        Set<HeapPath> result = new HashSet<HeapPath>();
        for (HeapPath heapPath : this.fieldValues.keySet()) {
            Value value = this.fieldValues.get(heapPath);
            if (value.getType().isComplexType()) {
                result.add(heapPath);
            }
        }
        return result;
    }
}
