/*
 * Creates a database, writes a config for it with a free web port, and runs luiwinhost.WindowsHost
 * from the jar in a child JVM with --service. The child prints a line for each status change and
 * control result, and reads control requests from its standard input. expect consumes that output
 * line by line, so the expected lines must be listed in the order the service prints them.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program run as a Windows service by the launcher stand-in, as README starts it.
 */
class ServiceIT {

    /**
     * Reads the service's output up to the given line.
     */
    static void expect(BufferedReader pOut, String pLine) throws Exception {
        String aLine;
        // Lines before the wanted one are echoed to help diagnosis; the loop stops on a match or
        // at the end of the stream.
        while ((aLine = pOut.readLine()) != null && !aLine.equals(pLine)) {
            System.out.println(aLine);
        }
        // A null line means the stream ended before the wanted line appeared, and the assertion
        // message names that line.
        assertNotNull(aLine, pLine);
    }

    @Test
    void runsAsAServiceUntilStopped(@TempDir Path pDir) throws Exception {
        String aOwner = Pg.unique("own");
        String aDatabase = Pg.unique("db");
        Wizard.createDatabase(pDir, aOwner, aDatabase);

        int aPort = TextModeIT.freePort();
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), aDatabase, aOwner + "_common", "secret", "lui", aPort);
        // Output and errors are merged into one stream so that expect sees both.
        Process aService = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=target", "-cp", CommandLineIT.JAR.toString(), "luiwinhost.WindowsHost",
                "--service", "-c", aConfig.toString(), "-h", TextModeIT.HOME.toString())
                .redirectErrorStream(true).start();
        try (BufferedReader aOut = new BufferedReader(new InputStreamReader(aService.getInputStream()));
                Writer aControl = aService.outputWriter()) {
            expect(aOut, "[service] status " + LUIBundleService.SERVICE_STATUS_START_PENDING);
            expect(aOut, "[service] status " + LUIBundleService.SERVICE_STATUS_RUNNING);
            expect(aOut, "[service] accepts " + LUIBundleService.SERVICE_ACCEPT_STOP);
            assertTrue(TextModeIT.get(aPort, "/").contains(" owner " + aOwner + " schema lui"));

            // Three controls are sent in one write: interrogate should report the running status
            // again, the number 2 is refused as unsupported, and stop moves through stop pending
            // to stopped.
            aControl.write("interrogate\n2\nstop\n");
            aControl.flush();
            expect(aOut, "[service] status " + LUIBundleService.SERVICE_STATUS_RUNNING);
            expect(aOut, "[service] control 2 refused: Unsupported service control message 2");
            expect(aOut, "[service] status " + LUIBundleService.SERVICE_STATUS_STOP_PENDING);
            expect(aOut, "[service] status " + LUIBundleService.SERVICE_STATUS_STOPPED);
            // After stopping, the process is expected to exit by itself with code 0; the destroy
            // call in finally matters only when an earlier step fails.
            assertTrue(aService.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, aService.exitValue());
        } finally {
            aService.destroy();
        }
        // Binding the port again shows the stopped service released it.
        new ServerSocket(aPort).close();
    }
}
