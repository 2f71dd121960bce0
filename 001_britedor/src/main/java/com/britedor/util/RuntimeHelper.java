package com.britedor.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * Runs external commands with Runtime.exec(String), which splits the command line on whitespace,
 * so an argument containing spaces cannot be quoted.
 */
public class RuntimeHelper {

    /**
     * Output destinations for executeCmdWithInputAndDisplayOutput; any other value drops the
     * collected output.
     */
    public static final int PRINT_OUTPUT = 0;
    public static final int LOG_OUTPUT = 1;
    public static final int RETURN_OUTPUT = 2;

    private static Logger logger = Logger.getLogger("com.britedor.util");

    /**
     * Reads standard output only, line by line, and ends every line with "\n": output "a" with no
     * newline comes back as "a\n".
     */
    public static String executeCmdAndReturnOutput(String cmdline) throws Exception
    {
        String output = "";
        BufferedReader input =  new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmdline).getInputStream()));
        String line;
        while ((line = input.readLine()) != null) {
            output = output + line + "\n";
        }
        input.close();
        return output;
    }

    /**
     * Executes a command sending standard in and returns the standard out.
     *
     * @param cmdline the command line to execute.
     * @param input  what to send over std in
     * @return the standard output of the command
     * @throws Exception
     */
    public static String executeCmdWithInputAndReturnOutput(String cmdline, String input) throws Exception
    {
        String output = "";
        Process p = Runtime.getRuntime().exec(cmdline);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
        // the input is written while the output is read, and standard error is drained
        new InputStreamHandler(new StringBuffer(), p.getErrorStream());
        // Writing stdin on its own thread lets the command fill its output pipe while this thread
        // keeps reading it.
        Thread writer = new Thread() {
            public void run() {
                try {
                    bw.write(input);
                    // Closing the writer sends end-of-file, which the command may need before it
                    // finishes.
                    bw.close();
                } catch (IOException ioe) {
                }
            }
        };
        writer.start();
        BufferedReader inReader =  new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = inReader.readLine()) != null) 
        {
            output = output + line + "\n";
        }
        inReader.close();

        return output;
    }

    /**
     * Executes a command and allows user to specify the output be written to System.out, the logger 'com.britedor.util'
     * or the given buffers
     *
     * @param cmdline command to execute
     * @param stdin standard in to give to command
     * @param outputDestination where the output should go, either RuntimeHelper.PRINT_OUTPUT, RuntimeHelper.LOG_OUTPUT
     *        or RuntimeHelper.RETURN_OUTPUT
     * @param timeout maximum amount of time (in milliseconds) to wait for Input and Error Stream Handlers if <= 0 will not timeout
     * @return the process
     * @throws Exception
     */
    public static Process executeCmdWithInputAndDisplayOutput(String cmdline, String stdin,
                                                              int outputDestination, final int timeout, StringBuffer stdout, StringBuffer stderr)
        throws Exception
    {
        final Process p = Runtime.getRuntime().exec(cmdline);

        // Null or empty stdin skips writing.
        if (stdin != null && stdin.length() > 0) {
          BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
          bw.write(stdin);
          bw.close();
        }

        StringBuffer inBuffer = new StringBuffer();
        InputStream inStream = p.getInputStream();;
        InputStreamHandler ishOut = new InputStreamHandler(inBuffer, inStream);

        StringBuffer errBuffer = new StringBuffer();
        InputStream errStream = p.getErrorStream();;
        InputStreamHandler ishErr = new InputStreamHandler(errBuffer, errStream);

        try {
            // A timeout of zero or less starts no kill thread, so waitFor blocks until the command
            // exits by itself.
            if (timeout > 0) {
                // kills the process once the timeout has passed
                Thread destroyProcess =
                    new Thread() {
                        public void run() {
                            try {
                                sleep(timeout);
                            } catch (InterruptedException ie) {
                            } finally {
                                // In finally, so the process is destroyed even when the sleep is
                                // interrupted.
                                p.destroy();
                            }
                        }
                    };
                destroyProcess.start();
            }

            p.waitFor();

        } catch (InterruptedException ex) {
            // Restores the interrupt flag for callers; the collected output is still handled
            // below.
            Thread.currentThread().interrupt();
        }
        // Math.max turns a negative timeout into 0, and Object.wait(0) waits with no limit.
        synchronized (inBuffer) {
            if (!ishOut.done) {
                inBuffer.wait(Math.max(timeout, 0));
            }
        }

        // Empty output is never forwarded. With RETURN_OUTPUT, stdout and stderr must be non-null
        // whenever the command writes to them.
        if (inBuffer.length() > 0) {
          switch (outputDestination) {
            case PRINT_OUTPUT:
              System.out.println(inBuffer.toString());
              break;
            case LOG_OUTPUT:
              logger.error("External Command Output: " + inBuffer.toString());
              break;
            case RETURN_OUTPUT:
              stdout.append(inBuffer);
              break;
          }
       }

       synchronized (errBuffer){
            if (!ishErr.done) {
                errBuffer.wait(Math.max(timeout, 0));
            }
        }
        if (errBuffer.length() > 0) {
          switch (outputDestination) {
            case PRINT_OUTPUT:
              System.out.println(errBuffer.toString());
              break;
            case LOG_OUTPUT:
              logger.error("External Command Error: " + errBuffer.toString());
              break;
            case RETURN_OUTPUT:
              stderr.append(errBuffer);
         }
       }

       return p;
    }

    /**
     * Waits for exit without reading the command's streams; callers get the process to read its
     * exit value.
     */
    public static Process executeCmd(String cmdline) throws Exception
    {
        Process p = Runtime.getRuntime().exec(cmdline);
        p.waitFor();

        return p;
    }
}
