/*
 * Swaps System.out for an autoflushing stream into memory while the job runs, then returns the
 * captured text.
 */
package de.pritelix.cs.st.adabu2.eval;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.function.ThrowingRunnable;

/**
 * Test helper: what a job prints to System.out.
 */
public class Printed {

    public static String by(ThrowingRunnable job) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            job.run();
        } finally {
            // Restored in finally so that a failing job does not leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
        return printed.toString();
    }
}
