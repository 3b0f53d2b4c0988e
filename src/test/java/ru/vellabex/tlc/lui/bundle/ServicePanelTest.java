/*
 * Starts the program through WindowsHost.main on a daemon thread, with the luiwinhost.services
 * property pointing at a temporary folder. The panel's service button then installs and removes
 * services. Each installed service is checked as a .properties record in that folder, and the
 * config file is checked for its winservice element. The property is set once before all tests, so
 * it is in place before the first panel opens.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.vellabex.tlc.lui.bundle.Gui.field;
import static ru.vellabex.tlc.lui.bundle.Gui.text;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import luiwinhost.WindowsHost;

/**
 * The panel's service controls, with the program started through the Windows launcher stand-in.
 */
class ServicePanelTest {

    @TempDir
    static Path stServices;

    @BeforeAll
    static void useTheTemporaryServiceManager() {
        // Set as a system property of this JVM so that the launcher, started in the same JVM, sees
        // it.
        System.setProperty("luiwinhost.services", stServices.toString());
    }

    static LUIBundleDialog openThroughHost(Path pConfig) {
        // A daemon thread cannot keep the JVM alive at the end of the run; the method returns the
        // first LUIBundleDialog that shows.
        Thread aLauncher = new Thread(() -> {
            try {
                WindowsHost.main(new String[]{"-c", pConfig.toString()});
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, "launcher");
        aLauncher.setDaemon(true);
        aLauncher.start();
        return (LUIBundleDialog) Gui.await(w -> w instanceof LUIBundleDialog);
    }

    static Path configWithService(Path pDir, String pService) throws Exception {
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, null);
        // The element is inserted before the closing lui tag, so the panel opens with a service
        // name already recorded and its button offers Remove.
        Files.writeString(aConfig, Files.readString(aConfig).replace("</lui>", "<winservice>" + pService + "</winservice></lui>"));
        return aConfig;
    }

    private static String buttonText(LUIBundleDialog pPanel) {
        return Gui.onEdt(() -> ((JButton) field(pPanel, "mServiceButton")).getText());
    }

    @Test
    void installRecordsTheServiceAndLocksItsName(@TempDir Path pDir) throws Exception {
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, null);
        LUIBundleDialog aPanel = openThroughHost(aConfig);
        assertEquals(aPanel.mBundle.getString("LUIBundleDialog.mServiceButton.text"), buttonText(aPanel));
        String aName = "LUI " + Pg.unique("svc");
        Gui.setText(aPanel, "mServiceName", aName);
        Gui.click(aPanel, "mServiceButton");
        LUICreateServiceDialog aDialog = (LUICreateServiceDialog) Gui.await(w -> w instanceof LUICreateServiceDialog);
        // The account field is expected to default to the user running the tests.
        assertEquals(System.getProperty("user.name"), text(aDialog, "mAccount"));
        Gui.setText(aDialog, "mDescription", "LUI web server");
        // Index 1 of the start type list is expected to map to SERVICE_STARTUP_MANUAL, as the
        // record check below shows.
        Gui.onEdt(() -> ((JComboBox<?>) field(aDialog, "mStartType")).setSelectedIndex(1));
        Gui.click(aDialog, "mButtonInstall");
        // Install is done once the service button switches to the Remove text.
        Gui.waitFor(() -> buttonText(aPanel).equals(aPanel.mBundle.getString("LUIBundleDialog.x.Remove")));

        Properties aRecord = new Properties();
        try (FileReader aIn = new FileReader(stServices.resolve(aName + ".properties").toFile())) {
            aRecord.load(aIn);
        }
        // The recorded command is this JVM's executable in quotes, followed by -c and the quoted
        // config path.
        assertEquals("\"" + ProcessHandle.current().info().command().get() + "\" -c \"" + aConfig + "\"", aRecord.getProperty("binaryPath"));
        assertEquals(Integer.toString(LUIBundleService.SERVICE_STARTUP_MANUAL), aRecord.getProperty("startType"));
        assertEquals("LUI web server", aRecord.getProperty("description"));
        assertTrue(Files.readString(aConfig).contains("<winservice>" + aName + "</winservice>"));
        // Once the service is installed, the name field is locked.
        assertFalse(Gui.onEdt(((JTextField) field(aPanel, "mServiceName"))::isEnabled));
        Gui.onEdt(aPanel::dispose);
    }

    @Test
    void removeDeletesTheRecordAndAServiceAlreadyGoneIsForgotten(@TempDir Path pDir) throws Exception {
        // Runs twice, once with a service record and once without, so remove must also succeed for
        // a service that is already gone.
        for (boolean aRecorded : new boolean[]{true, false}) {
            String aName = "LUI " + Pg.unique("svc");
            // Each pass gets its own config folder because both write LuiBundle.xml.
            Path aConfig = configWithService(Files.createTempDirectory(pDir, "cfg"), aName);
            LUIBundleDialog aPanel = openThroughHost(aConfig);
            assertEquals(aPanel.mBundle.getString("LUIBundleDialog.x.Remove"), buttonText(aPanel));
            if (aRecorded) {
                // The record is created directly after the panel has opened, so the panel has to
                // find it only at removal time.
                LUIBundleService.createService(aName, aName, LUIBundleService.SERVICE_STARTUP_AUTO, "lui", null, "lui", "", "");
            }
            Gui.click(aPanel, "mServiceButton");
            // YES confirms the removal question.
            Gui.answer(JOptionPane.YES_OPTION);
            if (!aRecorded) {
                // With no record, a second message box reports that the service was not found,
                // followed by the open error, and is acknowledged with OK.
                String aMessage = Gui.answer()[1];
                assertTrue(aMessage.startsWith(aPanel.mBundle.getString("LUIBundleDialog.x.ServiceNotFound") + "\nCan not open service:"), aMessage);
            }
            // In both passes the button returns to its install text, the record file is gone, the
            // winservice element is removed from the config and the name field is editable again.
            Gui.waitFor(() -> buttonText(aPanel).equals(aPanel.mBundle.getString("LUIBundleDialog.mServiceButton.text")));
            assertFalse(Files.exists(stServices.resolve(aName + ".properties")));
            assertFalse(Files.readString(aConfig).contains("winservice"));
            assertTrue(Gui.onEdt(((JTextField) field(aPanel, "mServiceName"))::isEnabled));
            Gui.onEdt(aPanel::dispose);
        }
    }
}
