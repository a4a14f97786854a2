package de.pritelix.cs.st.adabu2.eval;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Test helper: writes trace records the way {@link AbstractTraceFileReader}
 * reads them, all on one thread. Method, field and class names get their
 * name record on first use.
 */
public class TraceWriter {

    private final DataOutputStream out;

    private final int threadId;

    private final HashMap<String, Integer> ids = new HashMap<String, Integer>();

    public TraceWriter(final File traceFile, final int threadId) throws IOException {
        this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(traceFile)));
        this.threadId = threadId;
    }

    /**
     * Writes one record: the event id, the thread id (not for PURGE, 48) and
     * the payload, each Integer as int, String as UTF, and the other boxed
     * primitives as their primitive.
     */
    public TraceWriter event(final int eventId, final Object... payload) throws IOException {
        out.writeByte(eventId);
        if (eventId != 48) {
            out.writeInt(threadId);
        }
        for (Object value : payload) {
            if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else if (value instanceof String) {
                out.writeUTF((String) value);
            } else if (value instanceof Boolean) {
                out.writeBoolean((Boolean) value);
            } else if (value instanceof Byte) {
                out.writeByte((Byte) value);
            } else if (value instanceof Short) {
                out.writeShort((Short) value);
            } else if (value instanceof Character) {
                out.writeChar((Character) value);
            } else if (value instanceof Long) {
                out.writeLong((Long) value);
            } else if (value instanceof Float) {
                out.writeFloat((Float) value);
            } else {
                out.writeDouble((Double) value);
            }
        }
        return this;
    }

    /** @return the id of the name, writing the name record (2, 3 or 4) first if it is new */
    private int id(final int eventId, final String name) throws IOException {
        Integer id = ids.get(eventId + name);
        if (id == null) {
            id = ids.size();
            ids.put(eventId + name, id);
            event(eventId, id, name);
        }
        return id;
    }

    /** @param method e.g. {@code a/b/C.m(I)V#1} */
    public TraceWriter start(final String method, final int thisId) throws IOException {
        return event(5, id(2, method), thisId);
    }

    public TraceWriter end(final String method) throws IOException {
        return event(6, id(2, method));
    }

    /** An instance method call: start, parameter 0 = this, the given int parameters from 1. */
    public TraceWriter call(final String method, final int thisId, final int... intParameters)
            throws IOException {
        start(method, thisId).event(17, 0, thisId);
        for (int i = 0; i < intParameters.length; i++) {
            event(53, i + 1, intParameters[i]);
        }
        return this;
    }

    public TraceWriter returnVoid() throws IOException {
        return event(61);
    }

    public TraceWriter created(final int objectId, final String className) throws IOException {
        return event(18, objectId, id(4, className), 0);
    }

    /** @param field e.g. {@code a/b/C.f:I}; the record is an int write (12) or an object write (16) */
    public TraceWriter write(final String field, final int objectId, final int value)
            throws IOException {
        return field.endsWith(";") ? event(16, objectId, id(3, field), value, -4)
                : event(12, objectId, id(3, field), value);
    }

    /** Like {@link #write}, as a field read: int (43) or object (47). */
    public TraceWriter read(final String field, final int objectId, final int value)
            throws IOException {
        return field.endsWith(";") ? event(47, objectId, id(3, field), value, -4)
                : event(43, objectId, id(3, field), value);
    }

    public void close() throws IOException {
        out.close();
    }
}
