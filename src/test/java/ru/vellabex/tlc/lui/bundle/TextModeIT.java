/*
 * Runs the jar in text mode as a child process against a fresh database and the project's home
 * folder, then reads pages from its web server over HTTP. freePort and get are shared with
 * ServiceIT and PanelWebServerTest. freePort picks a port chosen by the system, and get retries
 * refused connections until the server listens or 60 seconds pass. A second test gives a wrong
 * password and expects the program to stop with the database error.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text mode as README starts it: java -jar target/LuiBundle.jar -t -c config -h home.
 */
class TextModeIT {

    /**
     * Relative to the working directory of the test run, so the tests must run from the project
     * folder that holds home.
     */
    static final Path HOME = Path.of("home").toAbsolutePath();

    static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed before the number is returned so
        // that the server under test can bind it.
        try (ServerSocket aSocket = new ServerSocket(0)) {
            return aSocket.getLocalPort();
        }
    }

    /**
     * GETs a page of the web server on this machine, waiting for the server to come up.
     */
    static String get(int pPort, String pPath) throws Exception {
        long aEnd = System.currentTimeMillis() + 60000;
        for (;;) {
            try (InputStream aIn = new URL("http://localhost:" + pPort + pPath).openStream()) {
                return new String(aIn.readAllBytes(), "UTF-8");
            } catch (java.net.ConnectException ex) {
                if (System.currentTimeMillis() > aEnd) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    void servesTheWebAppsOfHomeWithTheLuiServer(@TempDir Path pDir) throws Exception {
        String aOwner = Pg.unique("own");
        String aDatabase = Pg.unique("db");
        Wizard.createDatabase(pDir, aOwner, aDatabase);

        int aPort = freePort();
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), aDatabase, aOwner + "_common", "secret", "lui", aPort);
        // The plugins jar beside LuiBundle.jar goes to the LUI server
        Path aPlugins = Files.write(CommandLineIT.JAR.resolveSibling("LuiPlugins.jar"), new byte[0]);
        // inheritIO sends the child's output to this console; nothing here reads it, so results
        // come only through HTTP.
        Process aServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", CommandLineIT.JAR.toString(), "-t", "-c", aConfig.toString(), "-h", HOME.toString())
                .inheritIO().start();
        Path aAppFile = HOME.resolve("appfiles").resolve(aDatabase + ".txt");
        try {
            String aPage = get(aPort, "/");
            // The expected server name is the host name and the child's process id, joined by a
            // colon.
            String aName = InetAddress.getLocalHost().getHostName() + ":" + aServer.pid();
            assertTrue(aPage.contains("LUI server " + aName + " application LUI owner " + aOwner + " schema lui plugins " + aPlugins), aPage);
            assertTrue(aPage.contains("<p id=\"answer\">Hello from "), aPage);
            assertTrue(get(aPort, "/uiedit/").contains("<li>README.txt</li>"));
            assertEquals(Files.readString(HOME.resolve("custom/README.txt")), get(aPort, "/custom/README.txt"));
            // The file is written only after the server is up and is still expected to be served.
            Files.writeString(aAppFile, "application file");
            assertEquals("application file", get(aPort, "/appfiles/" + aAppFile.getFileName()));
        } finally {
            // Cleanup removes the app file and the plugins jar written beside the shared jar, so
            // neither is left for later runs.
            aServer.destroy();
            aServer.waitFor();
            Files.deleteIfExists(aAppFile);
            Files.delete(aPlugins);
        }
    }

    @Test
    void aDatabaseThatCannotBeReachedEndsTextMode(@TempDir Path pDir) throws Exception {
        // A wrong password for the test superuser should make text mode stop with exit code 1 and
        // print the server's authentication error.
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), "postgres", Pg.USER, "wrong", "lui", freePort());
        CommandLineIT.assertStops("password authentication failed", "-t", "-c", aConfig.toString(), "-h", HOME.toString());
    }
}
