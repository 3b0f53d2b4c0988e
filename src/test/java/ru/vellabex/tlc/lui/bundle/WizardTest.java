/*
 * Drives the create-database wizard, opened from the bundle panel, against a live PostgreSQL
 * server, setting Swing fields through the Gui and Wizard helpers on the event thread. The first
 * test takes the all-new path and checks what the wizard hands back to the panel, then runs the
 * panel's own check. The second makes the owner, its _common login, the database and the schemas
 * beforehand with superuser SQL and picks them as existing ones. It then queries the made objects
 * and saves the log through a file chooser. The third shows that a refused login, mismatched
 * passwords and a failing CREATE USER each leave the wizard on its step.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.vellabex.tlc.lui.bundle.Gui.field;
import static ru.vellabex.tlc.lui.bundle.Gui.setText;
import static ru.vellabex.tlc.lui.bundle.Gui.text;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WizardTest {

    @Test
    void allNewHandsTheSettingsToThePanelWhoseCheckSucceeds(@TempDir Path pDir) throws Exception {
        // Each test writes its panel configuration into its own temporary folder, so tests do not
        // share a config file.
        LUIBundleDialog aPanel = Gui.openPanel("-c", Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, null).toString());
        String aOwner = Pg.unique("own");
        String aDatabase = Pg.unique("db");
        Wizard aWizard = Wizard.open(aPanel);
        // The quote in the password and the mixed case of the schema name are checked below to
        // reach the panel unchanged.
        LUICreateSchemaObjects aLast = aWizard.createAllNew(aOwner, "Pa'ss", aDatabase, "Lui_Meta");
        // createAllNew returns once Save is enabled, and OK must already be enabled by then.
        assertTrue(((AbstractButton) field(aLast, "mButtonOK")).isEnabled());
        Gui.click(aLast, "mButtonOK");
        // The panel's fields are read only after the wizard window has gone.
        Gui.waitFor(() -> !aWizard.mMaster.isShowing());

        assertEquals(Pg.HOST, text(aPanel, "mPGHost"));
        assertEquals(Pg.PORT, text(aPanel, "mPortNumber"));
        // The user handed to the panel is the owner's name with _common appended, not the owner
        // itself.
        assertEquals(aOwner + "_common", text(aPanel, "mUserName"));
        assertEquals("Pa'ss", text(aPanel, "mPassword"));
        assertEquals(aDatabase, text(aPanel, "mDBName"));
        assertEquals("Lui_Meta", text(aPanel, "mSchemaName"));

        Gui.click(aPanel, "mCheck");
        // The check's message must equal the localized success text from the panel's resource
        // bundle.
        assertEquals(aPanel.mBundle.getString("LUIBundleDialog.x.TestSuccess"), Gui.answer()[1]);
        Gui.onEdt(aPanel::dispose);
    }

    @Test
    void allExistingFillsTheSchemaAndTheLogCanBeSaved(@TempDir Path pDir) throws Exception {
        String aOwner = Pg.unique("own");
        String aDatabase = Pg.unique("db");
        // The owner and its _common login get different passwords, so the steps below show which
        // password goes where; "Meta" is quoted so its case is kept.
        Pg.superSQL("postgres",
                "CREATE USER " + aOwner + " PASSWORD 'owner'",
                "CREATE USER " + aOwner + "_common PASSWORD 'common'",
                "CREATE DATABASE " + aDatabase + " OWNER " + aOwner);
        Pg.superSQL(aDatabase, "CREATE SCHEMA \"Meta\" AUTHORIZATION " + aOwner);
        // More users, databases and schemas than their lists show at once
        Pg.superSQL("postgres", IntStream.range(0, 12).mapToObj(i -> "CREATE USER " + aOwner + "u" + i).toArray(String[]::new));
        Pg.superSQL("postgres", IntStream.range(0, 6).mapToObj(i -> "CREATE DATABASE " + aDatabase + "x" + i).toArray(String[]::new));
        Pg.superSQL(aDatabase, IntStream.range(0, 6).mapToObj(i -> "CREATE SCHEMA s" + i + " AUTHORIZATION " + aOwner).toArray(String[]::new));
        LUIBundleDialog aPanel = Gui.openPanel("-c", Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, null).toString());
        Wizard aWizard = Wizard.open(aPanel);
        aWizard.login(Pg.PASSWORD);
        MasterStep aUser = aWizard.next(LUICreateSelectUser.class);
        // Each list must bring its last row into view after scrolling; with the extra users,
        // databases and schemas this needs a list that scrolls.
        assertTrue(Wizard.lastRowShows(aUser, "mUserList"));
        Wizard.choose(aUser, "mRadioExist", "mUserList", aOwner);
        // An existing owner takes its password in mExistPass, and the common login's password is
        // given separately.
        setText(aUser, "mExistPass", "owner");
        setText(aUser, "mCommonPwd", "common");
        MasterStep aDB = aWizard.next(LUICreateSelectDB.class);
        assertTrue(Wizard.lastRowShows(aDB, "mDBList"));
        Wizard.choose(aDB, "mRadioExist", "mDBList", aDatabase);
        MasterStep aSchema = aWizard.next(LUICreateSelectSchema.class);
        assertTrue(Wizard.lastRowShows(aSchema, "mSchemaList"));
        Wizard.choose(aSchema, "mRadioExist", "mSchemaList", "Meta");
        LUICreateSchemaObjects aLast = aWizard.next(LUICreateSchemaObjects.class);
        // Here the test waits for OK, not Save as createAllNew does, before it queries the
        // database.
        Gui.waitFor(() -> ((AbstractButton) field(aLast, "mButtonOK")).isEnabled());
        // The query runs as the _common login, so it also shows that this login can call the
        // functions and read the table in "Meta".
        try (Connection aConn = Pg.connect(aDatabase, aOwner + "_common", "common"); Statement aST = aConn.createStatement();
                ResultSet aRS = aST.executeQuery("SELECT \"Meta\".lui_f_get_lui_owner(), \"Meta\".lui_f_get_lui_schema(), count(*) FROM \"Meta\".lui_t_user_pref")) {
            aRS.next();
            assertEquals(aOwner, aRS.getString(1));
            assertEquals("Meta", aRS.getString(2));
            // Exactly one row is expected in lui_t_user_pref once the objects are made.
            assertEquals(1, aRS.getInt(3));
        }

        Gui.click(aLast, "mButtonSave");
        // The save dialog is found by scanning all showing windows for a JDialog whose first
        // content component is a JFileChooser; waitFor repeats the scan until it finds one.
        JFileChooser aChooser = Gui.waitFor(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
                .map(w -> (JFileChooser) ((JDialog) w).getContentPane().getComponent(0)).findFirst().orElse(null));
        File aLog = pDir.resolve("wizard.log").toFile();
        Gui.onEdt(() -> {
            aChooser.setSelectedFile(aLog);
            aChooser.approveSelection();
        });
        // The file is read only after it has content and the chooser has closed.
        Gui.waitFor(() -> aLog.length() > 0 && !aChooser.isShowing());
        String aText = Files.readString(aLog.toPath());
        assertEquals(text(aLast, "mLogText"), aText);
        // The saved file must match the log pane exactly and contain both a table creation and the
        // role refresh; on failure the message is the whole text.
        assertTrue(aText.contains("CREATE TABLE lui_t_form") && aText.contains("SELECT lui_r_refresh_roles()"), aText);
        Gui.onEdt(aPanel::dispose);
    }

    @Test
    void errorsKeepTheStep(@TempDir Path pDir) throws Exception {
        LUIBundleDialog aPanel = Gui.openPanel("-c", Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, null).toString());
        Wizard aWizard = Wizard.open(aPanel);
        aWizard.login("wrong");
        // With a wrong password, Next shows an error and the wizard stays on the login step.
        Gui.click(aWizard.mMaster.mButtonNext);
        assertTrue(Gui.answer()[1].contains("password authentication failed"));
        assertTrue(aWizard.step() instanceof LUICreateStepPostgres);

        aWizard.login(Pg.PASSWORD);
        MasterStep aUser = aWizard.next(LUICreateSelectUser.class);
        Wizard.choose(aUser, "mRadioNew", null, null);
        setText(aUser, "mCommonPwd", "common");
        setText(aUser, "mPass1", "one");
        setText(aUser, "mPass2", "two");
        // Mismatched passwords disable Next and outline the second field in red, and matching them
        // again enables Next.
        assertFalse(Gui.onEdt(aWizard.mMaster.mButtonNext::isEnabled));
        assertEquals(Color.RED, Gui.onEdt(() -> ((LineBorder) ((JComponent) field(aUser, "mPass2")).getBorder()).getLineColor()));
        setText(aUser, "mPass2", "one");
        assertTrue(Gui.onEdt(aWizard.mMaster.mButtonNext::isEnabled));

        // The superuser's own name is taken: CREATE USER fails
        setText(aUser, "mUser", Pg.USER);
        // The failure message must quote the CREATE USER statement together with "already exists".
        Gui.click(aWizard.mMaster.mButtonNext);
        String aMessage = Gui.answer()[1];
        assertTrue(aMessage.contains("CREATE USER \"" + Pg.USER + "\"") && aMessage.contains("already exists"), aMessage);
        // A log dialog also opens, with the statement marked as run by the superuser; once it
        // closes, the wizard is still on the user step.
        LUIShowLogDialog aLog = (LUIShowLogDialog) Gui.await(w -> w instanceof LUIShowLogDialog);
        assertTrue(text(aLog, "mLogText").contains("/* SuperUser */ CREATE USER \"" + Pg.USER + "\""));
        Gui.click(aLog, "mButtonClose");
        Gui.waitFor(() -> !aLog.isShowing());
        assertTrue(aWizard.step() instanceof LUICreateSelectUser);
        Gui.onEdt(aPanel::dispose);
    }
}
