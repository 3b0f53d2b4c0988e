/*
 * Runs the final wizard step, which builds the application schema from a bundled SQL dump on a
 * background thread and shows the growing SQL log. stepActivate locks navigation and starts
 * createSchemaObjects. That method runs each dump statement as the owner through
 * LUICreateMaster.runOwnerSQL, defers failing function definitions for retries, then sets
 * owner-specific data and functions. While it runs, updateLog copies the master's shared log into
 * the text area at most every 1.3 seconds, always through the event thread. At the end it enables
 * Save and either OK, which calls finish, or Back, for another attempt.
 */
package ru.vellabex.tlc.lui.bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Uses the wizard's settings, connections and log through mParent.
 */
public class LUICreateSchemaObjects extends MasterStep {

/** Creates new form LUICreateSchemaObjects */
    public LUICreateSchemaObjects(LUICreateMaster pParent, MasterStep pPrevStep) {
        super(pParent, pPrevStep);
        initComponents();
    }

    private void initComponents() {

        mLogScroll = new javax.swing.JScrollPane();
        mLogText = new javax.swing.JTextArea();
        mButtonsPane = new javax.swing.JPanel();
        mButtonSave = new javax.swing.JButton();
        mButtonOK = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        mLogText.setEditable(false);
        mLogText.setColumns(20);
        mLogText.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        mLogText.setRows(5);
        mLogScroll.setViewportView(mLogText);

        add(mLogScroll, java.awt.BorderLayout.CENTER);

        mButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        ResourceBundle bundle = ResourceBundle.getBundle("i18n"); // NOI18N
        mButtonSave.setText(bundle.getString("LUICreateSchemaObjects.mButtonSave.text")); // NOI18N
        // Save and OK stay disabled until the worker thread has finished, so the user cannot save
        // an incomplete log or accept an unfinished schema.
        mButtonSave.setEnabled(false);
        mButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonSaveActionPerformed(evt);
            }
        });
        mButtonsPane.add(mButtonSave);

        mButtonOK.setText(bundle.getString("LUICreateSchemaObjects.mButtonOK.text")); // NOI18N
        mButtonOK.setEnabled(false);
        mButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonOKActionPerformed(evt);
            }
        });
        mButtonsPane.add(mButtonOK);

        mBundle = bundle;
        add(mButtonsPane, java.awt.BorderLayout.PAGE_END);
    }

    /**
     * Reachable only after a successful run, since OK is enabled in that case alone.
     */
    private void mButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        mParent.finish();
    }

    /**
     * Writes the text area contents, not the master's buffer, to the chosen file with FileWriter's
     * default charset, replacing any existing content. A cancelled chooser does nothing, and any
     * write failure is shown as an error dialog.
     */
    private void mButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {
        final JFileChooser fileChooser = new javax.swing.JFileChooser();
        fileChooser.setDialogTitle(mBundle.getString("LUICreateSchemaObjects.x.SavingLog"));
        int aResult = fileChooser.showSaveDialog(this);
        if (aResult == JFileChooser.APPROVE_OPTION) {
            File aOutFile = fileChooser.getSelectedFile();
            try (FileWriter aOut = new FileWriter(aOutFile)) {
                aOut.write(mLogText.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), mBundle.getString("LUICreateSchemaObjects.x.FileWriteError"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void stepActivate() {
        // Both navigation buttons are disabled before the worker starts, so the user cannot switch
        // steps while statements are still running.
        mParent.mButtonBack.setEnabled(false);
        mParent.mButtonNext.setEnabled(false);
        mParent.setDescription(mBundle.getString("LUICreateSchemaObjects.x.ProcessingMDC"));
        // The dump runs on its own thread so the event thread stays free to repaint the log. The
        // forced update shows whatever has been logged at the start.
        Thread aThread = new Thread(() -> createSchemaObjects());
        aThread.setName("LUI Schema Objects Create Thread");
        aThread.start();
        SwingUtilities.invokeLater(() -> updateLog(true));
    }

    @Override

    public void stepDeactivate() {

    }

    @Override
    public MasterStep onButtonNext() {
        return null;
    }

    /**
     * Time of the last scheduled refresh, used by updateLog for throttling; it starts at
     * construction time.
     */
    private long mLastLog = System.currentTimeMillis();

    /**
     * Copies the whole master log into the text area and scrolls to the bottom. Without pForce, a
     * call within 1300 ms of the last refresh is dropped. For example, calls at 0, 800 and 1400 ms
     * after a refresh schedule only the one at 1400. The copy is posted to the event thread
     * because the worker calls this.
     */
    protected void updateLog(boolean pForce) {
        if (pForce || ((System.currentTimeMillis() - mLastLog) > 1300)) {
            mLastLog = System.currentTimeMillis();
            SwingUtilities.invokeLater(() -> {
                mLogText.setText(mParent.getLog());
                JScrollBar aVBar = mLogScroll.getVerticalScrollBar();
                aVBar.setValue(aVBar.getMaximum());
            });
        }
    }

    /**
     * aStatement holds the statement last attempted, so the SQL error dialog can show which one
     * failed. aOK decides which buttons are offered at the end.
     */
    private void createSchemaObjects() {
        boolean aOK = false;
        String aStatement = "";
        try (BufferedReader aScript = ResourceReader.getTextResource("/lui_dump_etalon.sql")) {
            LinkedList<String> aBadStatements = new LinkedList<>();
            PGDumpReader aReader = new PGDumpReader(aScript);
            // Points unqualified names in the dump at the target schema, quoted so its case is
            // kept. The dump's own SET statements are skipped below so they cannot replace this
            // path.
            aStatement = "SET search_path TO \"" + mParent.getSchemaName().replace("\"", "\"\"") + "\", pg_catalog, public";
            mParent.runOwnerSQL(aStatement);
            // The loop goes on past the end of the dump, where aStatement is null, while functions
            // are still deferred.
            while ((aStatement = aReader.nextStatement()) != null || !aBadStatements.isEmpty()) {
                if (aStatement != null && (aStatement.startsWith("COMMENT ON EXTENSION")
                        || aStatement.startsWith("SET")
                        || aStatement.startsWith("CREATE SCHEMA"))) {
                    // Skipped statements go to standard output only, not to the wizard log.
                    System.out.printf("-- Ignore Statement\n%s\n", aStatement);
                    continue;
                }
                // Before an INSERT, and at the end of the dump, deferred functions are retried in
                // passes until a pass leaves as many failures as the one before. aLastCycle starts
                // at size+1 to force at least one pass. Example: 3 deferred, pass 1 leaves 1, pass
                // 2 still leaves 1, so the loop stops. If any remain, the last failure is
                // rethrown, with its command reported as the failing statement.
                if (aStatement == null || aStatement.startsWith("INSERT")) {
                    if (!aBadStatements.isEmpty()) {
                        int aLastCycle = aBadStatements.size() + 1;
                        String aLastBadCommand = null;
                        SQLException aLastException = null;
                        while (aBadStatements.size() < aLastCycle) {
                            aLastCycle = aBadStatements.size();
                            LinkedList<String> aOldBad = aBadStatements;
                            aBadStatements = new LinkedList<>();
                            for (String aCmd : aOldBad) {
                                mParent.log("-- Restart Statement\n");
                                try {
                                    mParent.runOwnerSQL(aCmd); //restart previous statements
                                } catch (SQLException ex) {
                                    // A function that fails again is kept for the next pass. Only
                                    // the last failure seen is kept for the final error.
                                    aBadStatements.add(aCmd);
                                    aLastBadCommand = aCmd;
                                    aLastException = ex;
                                    mParent.log("--- Enqueued to restart");
                                }
                            }
                            updateLog(false);
                        }
                        if (!aBadStatements.isEmpty()) {
                            aStatement = aLastBadCommand;
                            throw aLastException;
                        }
                    }
                }
                // Past the end of the dump, once no deferred functions remain, the loop ends here.
                if (aStatement == null) {
                    break;
                }
                try {
                    mParent.runOwnerSQL(aStatement);
                } catch (SQLException ex) {
                    // Only failing CREATE FUNCTION statements are deferred, to be retried at the
                    // next INSERT or at the end of the dump. Any other failure stops the whole
                    // run.
                    if (aStatement.startsWith("CREATE FUNCTION")) {
                        aBadStatements.add(aStatement);
                        mParent.log("--- Enqueued to restart");
                    } else {
                        throw ex;
                    }
                }
                updateLog(false);
            }
            // Rewrites keys that start with lui. so they start with the owner name instead. substr
            // from position 5 drops the four characters of lui., so with owner alice the key
            // lui.theme becomes alice.theme. Quotes in the name are doubled for the SQL literal.
            aStatement = "UPDATE  lui_t_user_pref\n"
                    + "   SET  PK = '" + mParent.getOwnerUser().replace("'", "''") + ".' || substr(pk, 5)\n"
                    + " WHERE  pk LIKE 'lui.%'";
            mParent.runOwnerSQL(aStatement);

            aStatement = "DROP FUNCTION IF EXISTS lui_f_get_lui_owner()";
            mParent.runOwnerSQL(aStatement);
            // The owner name sits in a string literal inside the single-quoted function body, so
            // each quote is doubled twice. O'Neil becomes O''''Neil in the command, O''Neil in the
            // stored body, and O'Neil in the returned text.
            aStatement = "CREATE OR REPLACE FUNCTION lui_f_get_lui_owner() RETURNS text "
                    + "AS 'SELECT ''" + mParent.getOwnerUser().replace("'", "''''") + "''::text' LANGUAGE SQL IMMUTABLE";
            mParent.runOwnerSQL(aStatement);

            aStatement = "DROP FUNCTION IF EXISTS lui_f_get_lui_schema()";
            mParent.runOwnerSQL(aStatement);
            // The schema name gets the same double escaping, whereas search_path received it with
            // double quotes doubled instead.
            aStatement = "CREATE OR REPLACE FUNCTION lui_f_get_lui_schema() RETURNS text "
                    + "AS 'SELECT ''" + mParent.getSchemaName().replace("'", "''''") + "''::text' LANGUAGE SQL IMMUTABLE";
            mParent.runOwnerSQL(aStatement);

            // Runs last, after the owner and schema functions above exist.
            aStatement = "SELECT lui_r_refresh_roles()";
            mParent.runOwnerSQL(aStatement);

            aOK = true;
        } catch (IOException ex) {
            // Dialogs are posted to the event thread because this method runs on the worker.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(), mBundle.getString("LUICreateSchemaObjects.x.IOError"), JOptionPane.ERROR_MESSAGE));
        } catch (SQLException ex) {
            final String aFailed = aStatement;
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, 
                    mBundle.getString("LUICreateSchemaObjects.x.SQLStatement")+": "+aFailed + "\n" 
                    + mBundle.getString("LUICreateSchemaObjects.x.Error")+": "+ex.getMessage(),
                    mBundle.getString("LUICreateSchemaObjects.x.SQLError"), JOptionPane.ERROR_MESSAGE));
        }
        // A final forced refresh makes the log show the last statement and any error comment.
        updateLog(true);
        // On failure only Back and Save are offered, so the user can change settings and retry. On
        // success Back stays disabled and OK finishes the wizard. Dialogs and buttons are handled on
        // the event thread.
        final boolean aDone = aOK;
        SwingUtilities.invokeLater(() -> {
            if (!aDone) {
                mParent.mButtonBack.setEnabled(true);
                mButtonSave.setEnabled(true);
            } else {
                mButtonOK.setEnabled(true);
                mButtonSave.setEnabled(true);
            }
        });
    }

    private javax.swing.JPanel mButtonsPane;
    private javax.swing.JButton mButtonOK;

    /**
     * Set in initComponents and used for every later dialog title and message.
     */
    protected ResourceBundle mBundle = null;
    private javax.swing.JButton mButtonSave;
    private javax.swing.JScrollPane mLogScroll;
    private javax.swing.JTextArea mLogText;
}
