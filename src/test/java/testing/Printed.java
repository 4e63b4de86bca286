/*
 * Captures standard output while a program's main runs and returns it as a string.
 */
package testing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a program's main and returns what it printed. */
public final class Printed {

    public interface Program {
        void run() throws Exception;
    }

    public static String by(final Program program) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
