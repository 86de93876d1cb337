/*
 * Runs the demo class test.Test in a separate JVM with the current classpath, sending its output
 * and errors to a temp file. The test checks that the demo ends within 90 s with exit code 0. Its
 * output must show processing time, stats for a 20/5 pool, final stats with zero current threads,
 * and a last line of ten "20000" values.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class DemoTest {
  @org.junit.Test
  public void demoRunsAllJobsAndEndsByItself() throws Exception {
    File out = File.createTempFile("demo", ".txt");
    out.deleteOnExit();
    Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "test.Test")
        .redirectErrorStream(true).redirectOutput(out).start();
    boolean ended = demo.waitFor(90, TimeUnit.SECONDS);
    // This stops a hung demo from outliving the test; after a normal end it changes nothing.
    demo.destroyForcibly();
    String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
    assertTrue(text, ended);
    assertEquals(text, 0, demo.exitValue());
    assertTrue(text, text.matches("(?s).*Proc time: \\d+ msecs.*Max/min/cur threads: 20/5/\\d+.*Max/min/cur threads: 20/5/0\\s.*"));
    String[] lines = text.trim().split("\\R");
    assertEquals(String.join(" ", Collections.nCopies(10, "20000")), lines[lines.length - 1].trim());
  }
}
