/*
 * Runs the packaged jar in a child JVM with headless AWT, then checks exit codes and console text
 * for bad options and for a config placed beside the jar. run builds the command from the current
 * java.home, merges stderr into stdout and returns an Object pair of exit code and output.
 * assertStops builds on run and expects exit code 1 and a given message fragment. The tests only
 * work once the jar has been built into target.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts target/LuiBundle.jar as a user does, on a console (no display), and reads what it says.
 */
class CommandLineIT {

    /**
     * Made absolute so that resolveSibling gives the jar's own folder, where the second test
     * writes LuiBundle.xml.
     */
    static final Path JAR = Path.of("target", "LuiBundle.jar").toAbsolutePath();

    /**
     * Runs the jar to its end and gives its exit code and output.
     */
    static Object[] run(String... pArgs) throws Exception {
        List<String> aCmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-jar", JAR.toString()));
        aCmd.addAll(Arrays.asList(pArgs));
        Process aProcess = new ProcessBuilder(aCmd).redirectErrorStream(true).start();
        // Output is read to its end before waitFor. Because stderr is merged into this one stream,
        // the child cannot block on a full pipe; readAllBytes returns only when the child closes
        // its output.
        String aOut = new String(aProcess.getInputStream().readAllBytes());
        // The 60 second limit starts only after the output has ended; exitValue below would throw
        // if the process were still running.
        assertTrue(aProcess.waitFor(60, TimeUnit.SECONDS));
        return new Object[]{aProcess.exitValue(), aOut};
    }

    static void assertStops(String pMessage, String... pArgs) throws Exception {
        Object[] aResult = run(pArgs);
        // Index 0 holds the boxed exit code, so 1 is compared with an Integer; the output is the
        // failure message, so a mismatch shows what the program printed.
        assertEquals(1, aResult[0], (String) aResult[1]);
        assertTrue(((String) aResult[1]).contains(pMessage), (String) aResult[1]);
    }

    @Test
    void badOptionsStopWithTheirMessage(@TempDir Path pDir) throws Exception {
        String aMissing = pDir.resolve("missing.xml").toString();
        String aFile = Files.createFile(pDir.resolve("file")).toString();
        assertStops("Config file '" + aMissing + "' not exists", "--config", aMissing);
        assertStops("Incorrect Home directory: '" + aFile + "'", "-h", aFile);
        // -t comes before -c so that -c is the last argument, with no path after it.
        assertStops("Path to config file must follows the '-c'", "-t", "-c");
        assertStops("Path to Home directory must follows the '--home'", "--home");
        assertStops("Unexpected command line parameter '-x'", "-x");
    }

    @Test
    void theConfigBesideTheJarIsFound() throws Exception {
        Path aConfig = JAR.resolveSibling("LuiBundle.xml");
        // Database postgres, user nobody, password none, schema lui, web port 8089; no home folder
        // is given, which is what makes text mode stop.
        Pg.config(aConfig, "postgres", "nobody", "none", "lui", 8089);
        try {
            // No home folder: text mode stops after reading the config, with the stack trace of -d
            Object[] aResult = run("--text", "--debug");
            String aOut = (String) aResult[1];
            assertEquals(1, aResult[0], aOut);
            assertTrue(aOut.contains("Using config: " + aConfig.toUri().toURL()), aOut);
            // The frame from LUIBundleService shows that --debug took effect, since a stack trace
            // is printed along with the message.
            assertTrue(aOut.contains("Home directory not configured") && aOut.contains("\tat ru.vellabex.tlc.lui.bundle.LUIBundleService"), aOut);
        } finally {
            // The config sits beside the shared jar, so it is deleted even when an assertion
            // fails; otherwise later runs of the jar would find it.
            Files.delete(aConfig);
        }
    }
}
