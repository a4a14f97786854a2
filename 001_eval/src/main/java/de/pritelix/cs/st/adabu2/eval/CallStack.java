/*
 * Keeps one thread's stack of active method invocations, with index 0 at the bottom and the last
 * element as the current method. Push and pop clear a cached hash code, which hashCode then
 * recomputes lazily. equals uses that hash as a fast rejection before it compares frames in order.
 * Lookups scan from the top down, either for an equal InvokedMethod or for any frame with a given
 * MethodIdentifier, and one of them returns the frame directly above a match, which is the method
 * that invocation called.
 */
package de.pritelix.cs.st.adabu2.eval;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.collections.Util;

public class CallStack implements Serializable {

    private static final long serialVersionUID = 3548318700838522512L;

    private int threadId;

    private Stack<InvokedMethod> callStack;

    /**
     * Lazily built read-only view over callStack; being transient, it is null again after
     * deserialization, and getCallStack then rebuilds it.
     */
    private transient List<InvokedMethod> unmodifiableCallStack = null;

    /**
     * Cached result of hashCode, valid only while isHashCodeUpToDate is true; push and pop clear
     * that flag so the next hashCode call recomputes it.
     */
    private int hashCode;

    private boolean isHashCodeUpToDate = false;

    public CallStack(int threadId) {
        this.threadId = threadId;
        this.callStack = new Stack<InvokedMethod>();
    }

    public int getThreadId() {
        return this.threadId;
    }

    public InvokedMethod pop() {
        this.isHashCodeUpToDate = false;
        return this.callStack.pop();
    }

    public InvokedMethod peek() {
        return this.callStack.peek();
    }

    public void push(InvokedMethod method) {
        this.isHashCodeUpToDate = false;
        this.callStack.push(method);
    }

    /**
     * Lists frames from top to bottom, one per line with no trailing newline, so an empty stack
     * gives an empty string.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        for (int i = this.callStack.size() - 1; i >= 0; i--) {
            result.append(this.callStack.get(i));
            if (i > 0) {
                result.append("\n");
            }
        }
        return result.toString();
    }

    public int size() {
        return this.callStack.size();
    }

    public boolean isEmpty() {
        return this.callStack.isEmpty();
    }

    /**
     * The view is live, so later pushes and pops show through it, and its order is bottom first,
     * the reverse of toString.
     */
    public List<InvokedMethod> getCallStack() {
        if (this.unmodifiableCallStack == null) {
            this.unmodifiableCallStack = Collections
                    .unmodifiableList(this.callStack);
        }
        return this.unmodifiableCallStack;
    }

    @Override
    public int hashCode() {
        if (!this.isHashCodeUpToDate) {
            // Seeds with 13 and folds in each frame from bottom to top, so the same frames in a
            // different order usually hash differently.
            this.hashCode = 13;
            for (InvokedMethod method : this.callStack) {
                this.hashCode = Util.updateHash(this.hashCode, method
                        .hashCode());
            }
            this.isHashCodeUpToDate = true;
        }

        return this.hashCode;
    }

    @Override
    public boolean equals(Object object) {
        // The thread id takes no part in equality, so stacks of different threads holding equal
        // frames in the same order are equal; comparing hashes first rejects most mismatches
        // without walking both stacks.
        if (object != null && object instanceof CallStack) {
            if (object.hashCode() == this.hashCode()) {
                CallStack callStack = (CallStack) object;
                return callStack.callStack.equals(this.callStack);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public CallStack clone() {
        // The copy starts with an unset hash cache and no cached view; Stack.clone is shallow, so
        // both stacks share the same InvokedMethod objects.
        CallStack clone = new CallStack(this.threadId);
        clone.callStack = (Stack<InvokedMethod>) this.callStack.clone();
        return clone;
    }

    public boolean containsAtLeastOneInvocation(InvokedMethod invokedMethod) {
        return this.callStack.contains(invokedMethod);
    }

    /**
     * Returns the frame just above the topmost one equal to the argument. With a, b, c from bottom
     * to top, b at index 1 gives c, while c at the top gives null, as does a method not on the
     * stack.
     */
    public InvokedMethod getMethodInvokedByTopmostInvocationOf(
            InvokedMethod invokedMethod) {
        int index = getIndexOfTopmostInvocationOfMethod(invokedMethod);
        if (index != -1 && index != this.callStack.size() - 1) {
            return this.callStack.get(index + 1);
        } else {
            return null;
        }
    }

    private int getIndexOfTopmostInvocationOfMethod(InvokedMethod invokedMethod) {
        for (int i = this.callStack.size() - 1; i > -1; i--) {
            InvokedMethod method = this.callStack.get(i);
            if (method.equals(invokedMethod)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on the method identifier only, ignoring receiver and call site, and returns the
     * highest matching index or -1.
     */
    private int getIndexOfTopmostInvocationOfMethod(
            MethodIdentifier identifier) {
        for (int i = this.callStack.size() - 1; i > -1; i--) {
            InvokedMethod method = this.callStack.get(i);
            if (method.getIdentifier().equals(identifier)) {
                return i;
            }
        }
        return -1;
    }

    public InvokedMethod getTopmostInvocationOfMethod(
            MethodIdentifier identifier) {
        int index = getIndexOfTopmostInvocationOfMethod(identifier);
        if (index != -1) {
            return this.callStack.get(index);
        } else {
            return null;
        }
    }

}
