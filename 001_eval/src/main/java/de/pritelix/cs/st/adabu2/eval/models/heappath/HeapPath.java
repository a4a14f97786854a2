/*
 * Keeps a singly linked chain of path elements, reached from start through each element's next
 * field. Every list operation copies elements one at a time, so no two paths share a node.
 * Equality, hashing and order go through getKey, which joins each element's class simple name and
 * own key, so the object ids and methods stored in elements never matter. getAccessedType reads
 * the last element for the type the path ends in.
 */
package de.pritelix.cs.st.adabu2.eval.models.heappath;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.objectweb.asm.Type;
import org.softevo.util.asm.MyType;

/**
 * A chain of accesses that leads from a root (this, a parameter, a return value, a static field or
 * a local) through fields to a value, e.g. this.a.b. Paths compare by the kinds of their elements,
 * the fields and the parameter indices, not by the object ids recorded on the way.
 */
public class HeapPath implements Iterable<AbstractHeapPathElement>, Comparable<HeapPath>, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for an empty path, which is how clone and truncateBefore start out.
     */
    private AbstractHeapPathElement start;

    public HeapPath(AbstractHeapPathElement start) {
        this.start = start;
    }

    public AbstractHeapPathElement getStart() {
        return start;
    }

    /**
     * Needs a non-empty path: with start null, the first loop test dereferences null.
     */
    public AbstractHeapPathElement getLastElement() {
        AbstractHeapPathElement element = start;
        while (element.next != null) {
            element = element.next;
        }
        return element;
    }

    /**
     * Appends a copy of the given element alone; its successors are not taken over.
     */
    public void appendElement(AbstractHeapPathElement element) {
        // Taking the element alone keeps its old successors, and the path they belong to, from
        // being spliced onto this one.
        AbstractHeapPathElement copy = element.copyAlone();
        if (start == null) {
            start = copy;
        } else {
            getLastElement().next = copy;
        }
    }

    public int size() {
        int size = 0;
        for (AbstractHeapPathElement element = start; element != null; element = element.next) {
            size++;
        }
        return size;
    }

    /**
     * Needs a non-empty path; removing the only element leaves start null.
     */
    public void removeFirstElement() {
        start = start.next;
    }

    /**
     * @return a copy of the elements of this path that stand before the given one
     */
    public HeapPath truncateBefore(AbstractHeapPathElement end) {
        HeapPath result = new HeapPath(null);
        // Stops on identity, not equality, so end must be a node of this very path; any other
        // element copies the whole path. For this.a.b, passing the node of a gives a new path
        // holding only this.
        for (AbstractHeapPathElement element = start; element != null && element != end; element = element.next) {
            result.appendElement(element);
        }
        return result;
    }

    public boolean isPrefixOf(HeapPath path) {
        Iterator<AbstractHeapPathElement> other = path.iterator();
        // Compares class and key only: this.a is a prefix of this.a.b, but param0.a is not, and an
        // empty path is a prefix of every path.
        for (AbstractHeapPathElement element : this) {
            if (!other.hasNext()) {
                return false;
            }
            AbstractHeapPathElement otherElement = other.next();
            if (!element.getClass().equals(otherElement.getClass()) || !element.getKey().equals(otherElement.getKey())) {
                return false;
            }
        }
        return true;
    }

    public boolean startsWithThisAccess() {
        return start instanceof ThisAccess;
    }

    /**
     * @return a copy whose receiver start (parameter 0) is a ThisAccess
     */
    public HeapPath getCloneWithExpliciteThisReferences() {
        HeapPath clone = (HeapPath) clone();
        // A ThisAccess is itself a ParameterAccess with index 0, so it is excluded here rather
        // than rebuilt.
        if (start instanceof ParameterAccess && !(start instanceof ThisAccess)
                && ((ParameterAccess) start).getParameterIndex() == 0) {
            ParameterAccess parameter = (ParameterAccess) start;
            // Uses the clone's own successors, so the new start links into copied nodes and this
            // path stays unchanged.
            clone.start = new ThisAccess(clone.start.next, parameter.getMethod(), parameter.getObjectId());
        }
        return clone;
    }

    /**
     * @return the type of the value the path leads to
     */
    public MyType getAccessedType() {
        AbstractHeapPathElement last = getLastElement();
        // A ThisAccess falls into the ParameterAccess branch and yields the declaring class type;
        // a StaticFieldAccess or AStoreAccess at the end gives java/lang/Object.
        if (last instanceof FieldAccess) {
            return ((FieldAccess) last).getFieldIdentifier().getMyType();
        } else if (last instanceof ReturnValueAccess) {
            return new MyType(((ReturnValueAccess) last).getMethod().getReturnType());
        } else if (last instanceof ParameterAccess) {
            ParameterAccess parameter = (ParameterAccess) last;
            int index = parameter.getParameterIndex();
            // For instance methods index 0 is the receiver, so argument indices shift by one: in
            // a/b/C.m(ILjava/lang/String;)V, index 2 becomes 1 and gives Ljava/lang/String;.
            if (!parameter.getMethod().isStatic()) {
                if (index == 0) {
                    return new MyType("L" + parameter.getMethod().getClassName() + ";");
                }
                index--;
            }
            return new MyType(Type.getArgumentTypes(parameter.getMethod().getSignature())[index].getDescriptor());
        }
        return new MyType("Ljava/lang/Object;");
    }

    public Iterator<AbstractHeapPathElement> iterator() {
        return new Iterator<AbstractHeapPathElement>() {
            private AbstractHeapPathElement current = start;

            public boolean hasNext() {
                return current != null;
            }

            public AbstractHeapPathElement next() {
                // Matches the Iterator contract; the for-each loops in this class never reach it.
                if (current == null) {
                    throw new NoSuchElementException();
                }
                AbstractHeapPathElement result = current;
                current = current.next;
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Object clone() {
        // Copies each node alone, so the clone owns its chain while each element keeps its ids and
        // method.
        HeapPath clone = new HeapPath(null);
        for (AbstractHeapPathElement element : this) {
            clone.appendElement(element);
        }
        return clone;
    }

    private String getKey() {
        StringBuilder key = new StringBuilder();
        for (AbstractHeapPathElement element : this) {
            // For example, this.left gives ThisAccess:this/FieldAccess: followed by the field
            // identifier and a slash; param1 of any two methods gives the same key, since a
            // ParameterAccess key holds only the index.
            key.append(element.getClass().getSimpleName()).append(':').append(element.getKey()).append('/');
        }
        return key.toString();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof HeapPath && ((HeapPath) object).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    public int compareTo(HeapPath other) {
        // Sorts by the dotted text first, then by key, so paths with the same field names but
        // different field identifiers are still told apart.
        int result = toString().compareTo(other.toString());
        return result != 0 ? result : getKey().compareTo(other.getKey());
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (AbstractHeapPathElement element : this) {
            if (result.length() > 0) {
                result.append('.');
            }
            result.append(element);
        }
        return result.toString();
    }
}
