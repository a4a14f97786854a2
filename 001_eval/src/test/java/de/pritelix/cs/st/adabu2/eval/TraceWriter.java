package de.pritelix.cs.st.adabu2.eval;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: writes trace records as AbstractTraceFileReader reads them. A record is its event
 * id followed by its fields; each field is written by its Java type (Integer as int, String as
 * UTF, Boolean, Byte, Short, Character, Long, Float, Double).
 */
public class TraceWriter {

    private final DataOutputStream out;

    public TraceWriter(File file) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    public TraceWriter event(int eventId, Object... fields) throws IOException {
        out.writeByte(eventId);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else if (field instanceof String) {
                out.writeUTF((String) field);
            } else if (field instanceof Boolean) {
                out.writeBoolean((Boolean) field);
            } else if (field instanceof Byte) {
                out.writeByte((Byte) field);
            } else if (field instanceof Short) {
                out.writeShort((Short) field);
            } else if (field instanceof Character) {
                out.writeChar((Character) field);
            } else if (field instanceof Long) {
                out.writeLong((Long) field);
            } else if (field instanceof Float) {
                out.writeFloat((Float) field);
            } else {
                out.writeDouble((Double) field);
            }
        }
        return this;
    }

    public void close() throws IOException {
        out.close();
    }
}
