/*
 * Opens one control panel for the whole class and has Wizard.createDatabase set up a fresh
 * database owned by a unique role. The tests then drive the panel's Check button, the "..." lists
 * and Save against that database. stPanel, stConfig and the database are shared, so tests that
 * change the schema field set it back to lui. Message boxes are answered through Gui.answer, and
 * the returned message is compared with resource bundle texts.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.vellabex.tlc.lui.bundle.Gui.field;
import static ru.vellabex.tlc.lui.bundle.Gui.text;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The panel's database jobs against a LUI database that the wizard made.
 */
class PanelDatabaseTest {

    @TempDir
    static Path stDir;
    static Path stConfig;
    static LUIBundleDialog stPanel;
    /**
     * Unique names keep runs against one shared server apart.
     */
    static String stDatabase = Pg.unique("db");
    static String stOwner = Pg.unique("own");

    @BeforeAll
    static void createDatabase() throws Exception {
        // Only host, port and web port 8095 go into the file, so the user, password and database
        // that the save test later finds in it must have come through the panel.
        stConfig = Pg.config(stDir.resolve("LuiBundle.xml"), null, null, null, null, 8095);
        stPanel = Gui.openPanel("-c", stConfig.toString());
        Wizard.createDatabase(stPanel, stOwner, "secret", stDatabase, "lui");
    }

    @AfterAll
    static void close() {
        Gui.onEdt(stPanel::dispose);
    }

    private static String check() {
        // click returns at once because the press opens a modal message box; answer then waits for
        // that box and presses OK.
        Gui.click(stPanel, "mCheck");
        return Gui.answer()[1];
    }

    @Test
    void checkReportsAMissingSchemaAndAMissingTable() throws Exception {
        Gui.setText(stPanel, "mSchemaName", "nothere");
        assertEquals(stPanel.mBundle.getString("LUIBundleDialog.x.SchemaNotFound") + " nothere", check());
        Gui.setText(stPanel, "mSchemaName", "lui");
        // The table is dropped as the superuser and the schema is left in place, so Check has to
        // report the schema as corrupted rather than missing.
        Pg.superSQL(stDatabase, "DROP TABLE lui.lui_t_plugin");
        assertEquals(stPanel.mBundle.getString("LUIBundleDialog.x.SchemaCorrupted"), check());
    }

    /**
     * Opens the list behind a "..." button and gives it with its values.
     */
    private static SimpleLov openList(String pButton) {
        Gui.click(stPanel, pButton);
        return (SimpleLov) Gui.await(w -> w instanceof SimpleLov);
    }

    private static boolean holds(SimpleLov pLov, String pValue) {
        return Gui.onEdt(() -> {
            // The model is read on the event thread because the list belongs to Swing.
            ListModel<String> aModel = ((JList<String>) field(pLov, "mOptionsList")).getModel();
            for (int i = 0; i < aModel.getSize(); i++) {
                if (aModel.getElementAt(i).equals(pValue)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void theListsShowWhatTheServerHoldsAndFillTheField() {
        Gui.setText(stPanel, "mDBName", "postgres");
        SimpleLov aLov = openList("mDBNameButton");
        assertTrue(holds(aLov, stDatabase));
        assertFalse(holds(aLov, "template0"));
        // Selecting the value and pressing Select is expected to copy it into mDBName; waitFor
        // polls because the click is queued on the event thread.
        Gui.onEdt(() -> ((JList<String>) field(aLov, "mOptionsList")).setSelectedValue(stDatabase, true));
        Gui.click(aLov, "mSelectButton");
        Gui.waitFor(() -> stDatabase.equals(text(stPanel, "mDBName")));

        SimpleLov aSchemas = openList("mSchemaButton");
        assertTrue(holds(aSchemas, "lui"));
        // public is expected to be left out of the schema list.
        assertFalse(holds(aSchemas, "public"));
        // Closed without a choice: the field keeps its text
        Gui.setText(stPanel, "mSchemaName", "kept");
        // Disposing the list closes it without a choice, so getResult stays null and the text
        // typed into the field just before is kept.
        Gui.onEdt(aSchemas::dispose);
        Gui.waitFor(() -> !aSchemas.isShowing());
        assertNull(aSchemas.getResult());
        assertEquals("kept", text(stPanel, "mSchemaName"));
        Gui.setText(stPanel, "mSchemaName", "lui");
    }

    private static Color color(String pField) {
        return Gui.onEdt(() -> ((JTextField) field(stPanel, pField)).getForeground());
    }

    @Test
    void saveWritesTheChangedFieldsIntoTheConfig() throws Exception {
        JButton aSave = field(stPanel, "mButtonSave");
        // The wizard's settings came in as edits
        assertTrue(Gui.onEdt(aSave::isEnabled));
        assertEquals(Color.BLUE, color("mUserName"));
        Gui.click(aSave);
        // Save is done once the button disables again; by then the file has been rewritten and the
        // field color is back to black.
        Gui.waitFor(() -> !aSave.isEnabled());
        String aXml = Files.readString(stConfig);
        assertTrue(aXml.contains("<username>" + stOwner + "_common</username>"), aXml);
        assertTrue(aXml.contains("<password>secret</password>") && aXml.contains("<database>" + stDatabase + "</database>"), aXml);
        assertEquals(Color.BLACK, color("mUserName"));

        // Changing the port marks the field and enables Save. Typing the saved value back disables
        // Save again, so the panel compares fields with the saved values rather than reacting to
        // any keystroke.
        Gui.setText(stPanel, "mWebPort", "8096");
        assertTrue(Gui.onEdt(aSave::isEnabled));
        assertEquals(Color.BLUE, color("mWebPort"));
        Gui.setText(stPanel, "mWebPort", "8095");
        assertFalse(Gui.onEdt(aSave::isEnabled));
    }
}
