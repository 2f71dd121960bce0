/*
 * Starts a separate EDF server process once for the class, reads its console lines into a queue on
 * a daemon thread, and checks EDFGenericApp's submissions by the lines the server prints for each
 * one. The tests cover pairs from the command line, a typed line with a quoted value, the
 * interactive loop over standard input, and input errors that must send nothing. The queue is
 * shared by all tests, so each expects exactly its own lines, and a leftover line from one test
 * would break the next.
 */
package com.britedor.server.edf.GenericApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs EDFGenericApp against the EDF server stand-in (stubs/EDFServer.java) at the
 * endpoint that EDFGenericApp.properties names.
 */
public class EDFGenericAppTest {
    /**
     * The queue holds every line the server prints, in order. The reader thread adds to it while
     * tests poll with a timeout.
     */
    private static Process server;
    private static final LinkedBlockingQueue<String> printed = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's source file directly with the java launcher on port 8089, with paths
        // relative to the working directory. Stderr is merged in, so server errors also land in
        // the queue.
        server = new ProcessBuilder("java", "../stubs/EDFServer.java", "8089").redirectErrorStream(true).start();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        printed.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so it does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 60 s for the startup line, so that no test runs before the port is open.
        String first = printed.poll(60, TimeUnit.SECONDS);
        assertTrue(String.valueOf(first), first != null && first.startsWith("EDF server stand-in listening"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static String next() throws InterruptedException {
        // Gives null after 20 s without a line, which makes the waiting assertion fail instead of
        // hanging.
        return printed.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void submitsTheCommandLinePairsToTheServer() throws Exception {
        // The first argument is the activation code and the rest are name:value pairs. The server
        // prints the job ID, then one line per pair.
        EDFGenericApp.main(new String[] { "ACT-1", "cpu:95", "disk:12" });
        assertEquals("EDF submission: activation code ACT-1, job ID EDF-GenericApp", next());
        assertEquals("cpu = 95", next());
        assertEquals("disk = 12", next());
    }

    @Test
    public void aTypedLineKeepsAQuotedValueAsOnePair() throws Exception {
        EDFGenericApp app = new EDFGenericApp();
        app.activationCode = "ACT-2";
        // The quoted value keeps its inner space and loses its quotes.
        app.submit("note:\"two words\" mem:7\n");
        assertEquals("EDF submission: activation code ACT-2, job ID EDF-GenericApp", next());
        assertEquals("note = two words", next());
        assertEquals("mem = 7", next());
    }

    @Test(timeout = 30000)
    public void theCommandLoopEndsWithItsInput() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        // Each input line becomes its own submission, and the loop must end at end of input even
        // though the last line has no newline. System.out is swapped to keep the loop's printing
        // out of the test output.
        System.setIn(new ByteArrayInputStream("mem:7\ndisk:3".getBytes()));
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            EDFGenericApp app = new EDFGenericApp();
            app.activationCode = "ACT-4";
            app.submit();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("EDF submission: activation code ACT-4, job ID EDF-GenericApp", next());
        assertEquals("mem = 7", next());
        assertEquals("EDF submission: activation code ACT-4, job ID EDF-GenericApp", next());
        assertEquals("disk = 3", next());
    }

    @Test
    public void checkedMistakesSendNothing() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(captured, true));
        try {
            // "cpu95" has no colon and is rejected. With no arguments, main prints the usage
            // message about the missing activation code, scan details and values.
            EDFGenericApp.main(new String[] { "ACT-3", "cpu95" });
            EDFGenericApp.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = captured.toString();
        assertTrue(text, text.contains("java.lang.Exception: invalid scandetails"));
        assertTrue(text, text.contains("Missing Activation Code, scan details, and values to be passed in"));
        // Two seconds without a server line show that neither call submitted anything.
        assertNull(printed.poll(2, TimeUnit.SECONDS));
    }
}
