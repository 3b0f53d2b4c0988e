/*
 * Opens the control panel in-process from a config that sets only host, port and user, then reads
 * its fields by reflection. It checks that configured values are shown and the rest fall back to
 * postgres, an empty password, lui and 8088, with Save disabled.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ru.vellabex.tlc.lui.bundle.Gui.field;
import static ru.vellabex.tlc.lui.bundle.Gui.text;

import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlPanelTest {

    @Test
    void opensWithTheConfigValuesAndDefaultsForWhatIsMissing(@TempDir Path pDir) throws Exception {
        // No database, password, schema or web port in this config
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), null, "someone_common", null, null, null);
        LUIBundleDialog aPanel = Gui.openPanel("-c", aConfig.toString());

        assertEquals(Pg.HOST, text(aPanel, "mPGHost"));
        assertEquals(Pg.PORT, text(aPanel, "mPortNumber"));
        assertEquals("someone_common", text(aPanel, "mUserName"));
        assertEquals("", text(aPanel, "mPassword"));
        assertEquals("postgres", text(aPanel, "mDBName"));
        assertEquals("lui", text(aPanel, "mSchemaName"));
        assertEquals("8088", text(aPanel, "mWebPort"));
        // Save stays disabled while the fields still match what was loaded.
        assertFalse(((JButton) field(aPanel, "mButtonSave")).isEnabled());
        Gui.onEdt(aPanel::dispose);
    }
}
