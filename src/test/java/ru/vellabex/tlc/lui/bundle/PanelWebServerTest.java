/*
 * Opens the panel with a free web port and the test home folder, has Wizard.createDatabase prepare
 * a database, then presses the Start/Stop button in several cases: a normal start and stop, a port
 * already taken, and a wrong password. Each case checks the button text and whether Open is
 * enabled. Failing cases also check the message box title and text.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.vellabex.tlc.lui.bundle.Gui.field;

import java.net.ServerSocket;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelWebServerTest {

    @Test
    void startAndStopTheWebServerFromThePanel(@TempDir Path pDir) throws Exception {
        int aPort = TextModeIT.freePort();
        String aOwner = Pg.unique("own");
        LUIBundleDialog aPanel = Gui.openPanel("-c", Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, aPort).toString(),
                "-h", TextModeIT.HOME.toString());
        Wizard.createDatabase(aPanel, aOwner, "secret", Pg.unique("db"), "lui");
        JButton aStart = field(aPanel, "mStartButton");
        JButton aOpen = field(aPanel, "mOpenWebButton");
        String aStartText = aPanel.mBundle.getString("LUIBundleDialog.x.Start");

        Gui.click(aStart);
        Gui.waitFor(() -> aStart.getText().equals(aPanel.mBundle.getString("LUIBundleDialog.x.Stop")));
        assertTrue(Gui.onEdt(aOpen::isEnabled));
        // The page text ties the running server to the owner created in setup.
        assertTrue(TextModeIT.get(aPort, "/").contains(" owner " + aOwner + " schema lui"));

        Gui.click(aStart);
        Gui.waitFor(() -> aStart.getText().equals(aStartText));
        assertFalse(Gui.onEdt(aOpen::isEnabled));
        // Binding and closing a socket shows the stopped server released the port, since
        // ServerSocket throws if the port is still held.
        new ServerSocket(aPort).close();

        // The test holds the port for the whole block, so the start must fail with the listen
        // error.
        try (ServerSocket aTaken = new ServerSocket(aPort)) {
            Gui.click(aStart);
            String[] aError = Gui.answer();
            assertEquals(aPanel.mBundle.getString("LUIBundleDialog.x.FailedToStartServer"), aError[0]);
            assertTrue(aError[1].contains("Can not listen on port " + aPort), aError[1]);
            assertEquals(aStartText, Gui.onEdt(aStart::getText));
        }

        // A wrong password makes the database connection fail, so the button keeps its Start text
        // and Open stays disabled.
        Gui.setText(aPanel, "mPassword", "wrong");
        Gui.click(aStart);
        assertEquals(aPanel.mBundle.getString("LUIBundleDialog.x.DBConnectFailure"), Gui.answer()[0]);
        assertEquals(aStartText, Gui.onEdt(aStart::getText));
        assertFalse(Gui.onEdt(aOpen::isEnabled));
        Gui.onEdt(aPanel::dispose);
    }
}
