/*
 * Checks the ways RuntimeHelper runs an external shell command. The command's standard output can
 * come back as a string, be sent to System.out or to log4j, or be collected with stderr into
 * caller buffers under a time limit, and text can be fed to its standard input. Output or input
 * larger than a pipe's buffer must not block. The commands are Unix tools (echo, cat, ls, seq,
 * sleep, sh), so the tests need such a system.
 */
package com.britedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class RuntimeHelperTest {

  @Test
  public void runsACommandWithInputAndCapturesItsOutput() throws Exception {
    assertEquals("hi\n", RuntimeHelper.executeCmdAndReturnOutput("echo hi"));
    assertEquals("typed\n", RuntimeHelper.executeCmdWithInputAndReturnOutput("cat", "typed\n"));

    StringBuffer stdout = new StringBuffer();
    StringBuffer stderr = new StringBuffer();
    // RETURN_OUTPUT with a 10000 ms limit fills the two buffers and returns the finished Process,
    // whose exit value can then be read.
    Process p = RuntimeHelper.executeCmdWithInputAndDisplayOutput("cat", "line one\nline two\n",
        RuntimeHelper.RETURN_OUTPUT, 10000, stdout, stderr);
    assertEquals(0, p.exitValue());
    assertEquals("line one\nline two\n", stdout.toString());
    assertEquals("", stderr.toString());

    // The same buffers are reused. Stderr was empty before this call, so afterwards it holds only
    // ls's message about the path.
    p = RuntimeHelper.executeCmdWithInputAndDisplayOutput("ls /no-such-path", null, RuntimeHelper.RETURN_OUTPUT, 10000, stdout, stderr);
    assertTrue(p.exitValue() != 0);
    assertTrue(stderr.toString(), stderr.toString().contains("/no-such-path"));
  }

  @Test
  public void printAndLogModesSendTheOutputElsewhere() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // PRINT_OUTPUT writes to System.out; the expected text has one more newline after echo's
      // own. This call passes null buffers and 0 as the limit.
      RuntimeHelper.executeCmdWithInputAndDisplayOutput("echo printed", null, RuntimeHelper.PRINT_OUTPUT, 0, null, null);
    }
    finally {
      System.setOut(out);
    }
    assertEquals("printed\n\n", printed.toString());

    StringWriter logged = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
    // LOG_OUTPUT reaches the appender added on com.britedor.util. The output is logged at ERROR
    // level, which SimpleLayout prints as "ERROR - message".
    Logger.getLogger("com.britedor.util").addAppender(appender);
    try {
      RuntimeHelper.executeCmdWithInputAndDisplayOutput("echo logged", null, RuntimeHelper.LOG_OUTPUT, 0, null, null);
    }
    finally {
      Logger.getLogger("com.britedor.util").removeAppender(appender);
    }
    assertTrue(logged.toString(), logged.toString().contains("ERROR - External Command Output: logged"));
  }

  @Test(timeout = 60000)
  public void outputAndInputLargerThanAPipeDoNotBlock() throws Exception {
    // Digits plus newlines: 9*2 + 90*3 + 900*4 + 9000*5 + 90000*6 + 7 = 588895 characters, much
    // more than a pipe buffer holds.
    String output = RuntimeHelper.executeCmdAndReturnOutput("seq 1 100000");
    assertTrue(output.endsWith("\n99999\n100000\n"));
    assertEquals(588895, output.length());

    StringBuffer input = new StringBuffer();
    // This makes 208890 characters of input. A helper that wrote all the input before reading any
    // output would stall here once both pipes fill.
    for (int i = 0; i < 20000; i++) {
      input.append("line ").append(i).append('\n');
    }
    assertEquals(input.toString(), RuntimeHelper.executeCmdWithInputAndReturnOutput("cat", input.toString()));
    // The script floods stderr only and prints just "done" on stdout, so stderr has to be drained
    // as well even though this form does not return it.
    File script = script("seq 1 100000 >&2; echo done");
    assertEquals("done\n", RuntimeHelper.executeCmdWithInputAndReturnOutput("sh " + script, ""));
  }

  private static File script(String text) throws Exception {
    // The temporary script is deleted when the JVM exits. It is run through sh, so it needs no
    // execute permission.
    File script = File.createTempFile("runtimehelper", ".sh");
    script.deleteOnExit();
    FileWriter out = new FileWriter(script);
    out.write(text + "\n");
    out.close();
    return script;
  }

  @Test
  public void aCommandOverItsTimeoutIsKilled() throws Exception {
    long start = System.currentTimeMillis();
    // sleep 30 with a 500 ms limit must be ended early: the call returns within 10 s, and the
    // killed process reports a nonzero exit value.
    Process p = RuntimeHelper.executeCmdWithInputAndDisplayOutput("sleep 30", null, RuntimeHelper.RETURN_OUTPUT, 500,
        new StringBuffer(), new StringBuffer());
    assertTrue(System.currentTimeMillis() - start < 10000);
    assertTrue(p.exitValue() != 0);
  }
}
