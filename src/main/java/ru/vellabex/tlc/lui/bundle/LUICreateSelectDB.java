/*
 * Lets a wizard step choose an existing PostgreSQL database or create a new one in a chosen
 * tablespace, then prepares that database for the later steps. When the step is activated, it
 * fills two lists from the parent's superuser connection. `onChange` keeps the parent's Next
 * button enabled only while the current choice is complete. On Next, `onButtonNext` may create the
 * database, then grants rights to the owner and common users. It then reopens the owner and
 * superuser connections on that database, checks that the common user can log in, and ensures
 * plpgsql exists. Any failing stage shows a dialog, opens the parent's log and returns null
 * instead of the next step.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class allows choose and create database.
 */
public class LUICreateSelectDB extends MasterStep {
    /**
     * Stays null until `initComponents` stores the "i18n" bundle here; `stepActivate` and
     * `onButtonNext` read every message text from it.
     */
    protected ResourceBundle mBundle = null;
    /** Creates new form. */
    public LUICreateSelectDB(LUICreateMaster pParent, MasterStep pPrevStep) {
        super(pParent, pPrevStep);
        // Must come before the listener wiring below, because every widget field is still null
        // until `initComponents` creates it.
        initComponents();
        // Grouping makes the two radios mutually exclusive; `initComponents` has already
        // preselected the "existing" radio.
        ButtonGroup aBG = new ButtonGroup();
        aBG.add(mRadioExist);
        aBG.add(mRadioNew);

        mDBList.addListSelectionListener(e -> onChange());
        mTSList.addListSelectionListener(e -> onChange());
        // The document listener fires on every edit of the name, so Next tracks the text as it is
        // typed. The field's ActionListener fires only on Enter.
        mNewDB.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { onChange(); }
            public void removeUpdate(DocumentEvent e) { onChange(); }
            public void changedUpdate(DocumentEvent e) { onChange(); }
        });

        // Brings the enabled widgets in line with the preselected radio. `onChange` then disables
        // Next, since the database list has no selection yet.
        switchToExist(true);
        onChange();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents(){

        mRadioExist = new javax.swing.JRadioButton();
        mRadioNew = new javax.swing.JRadioButton();
        mDBListScroll = new javax.swing.JScrollPane();
        mDBList = new javax.swing.JList<>();
        mLabelNewDB = new javax.swing.JLabel();
        mNewDB = new javax.swing.JTextField();
        mTSListScroll = new javax.swing.JScrollPane();
        mTSList = new javax.swing.JList<>();
        mLabelTS = new javax.swing.JLabel();

        setLayout(new java.awt.GridBagLayout());

        // The grid has five rows: the existing radio, the database list, the new radio, the name
        // label and field, and the tablespace label and list.
        mRadioExist.setSelected(true);
        ResourceBundle bundle = ResourceBundle.getBundle("i18n"); // NOI18N
        mRadioExist.setText(bundle.getString("LUICreateSelectDB.mRadioExist.text")); // NOI18N
        mRadioExist.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onRadioExist(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mRadioExist, gridBagConstraints);

        mRadioNew.setText(bundle.getString("LUICreateSelectDB.mRadioNew.text")); // NOI18N
        mRadioNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onRadioNew(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mRadioNew, gridBagConstraints);

        mDBListScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Equal minimum, maximum and preferred sizes pin the scroll pane at 270x100, whatever the
        // database names are.
        mDBListScroll.setMaximumSize(new java.awt.Dimension(270, 100));
        mDBListScroll.setMinimumSize(new java.awt.Dimension(270, 100));
        mDBListScroll.setPreferredSize(new java.awt.Dimension(270, 100));

        mDBList.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A fixed cell width stops the list from sizing each cell to its longest name.
        mDBList.setFixedCellWidth(250);
        mDBListScroll.setViewportView(mDBList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mDBListScroll, gridBagConstraints);

        mLabelNewDB.setText(bundle.getString("LUICreateSelectDB.mLabelNewDB.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mLabelNewDB, gridBagConstraints);

        // Supplies a default name, so on the "new" path only a tablespace selection is needed to
        // enable Next.
        mNewDB.setText("lui");
        mNewDB.setToolTipText(bundle.getString("LUICreateSelectDB.mNewDB.toolTipText")); // NOI18N
        mNewDB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mNewDBActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mNewDB, gridBagConstraints);

        mTSListScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        mTSListScroll.setMaximumSize(new java.awt.Dimension(140, 100));
        mTSListScroll.setMinimumSize(new java.awt.Dimension(140, 100));
        mTSListScroll.setPreferredSize(new java.awt.Dimension(140, 100));

        mTSList.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        mTSList.setMinimumSize(new java.awt.Dimension(33, 30));
        mTSList.setVerifyInputWhenFocusTarget(false);
        mTSListScroll.setViewportView(mTSList);
        // Kept for the messages shown later, after the constructor has returned.
        mBundle = bundle;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        // Spanning two rows lets the tablespace list sit beside its label and stretch below it.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mTSListScroll, gridBagConstraints);

        mLabelTS.setText(bundle.getString("LUICreateSelectDB.mLabelTS.text")); // NOI18N
        mLabelTS.setToolTipText(bundle.getString("LUICreateSelectDB.mLabelTS.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(mLabelTS, gridBagConstraints);
    }

    /**
     * Enables the Next button when the current choice is complete.
     */
    private void onChange(){
        // On the existing path, only a selected database counts. On the new path, both a selected
        // tablespace and a non-empty name are needed. For example, the default name "lui" with no
        // tablespace selected leaves Next disabled. A name made only of spaces passes the
        // `isEmpty` check.
        if ( mRadioExist.isSelected())
            mParent.mButtonNext.setEnabled(mDBList.getSelectedIndex() >= 0);
        else
            mParent.mButtonNext.setEnabled(mTSList.getSelectedIndex() >= 0 && !mNewDB.getText().isEmpty());

    }

    /**
     * Enables only the widgets of the active choice. A disabled list may keep its old selection,
     * but `onChange` checks the radio first, so that selection is not consulted.
     */
    private void switchToExist(boolean pExist){
        mDBList.setEnabled(pExist);
        mNewDB.setEnabled(!pExist);
        mTSList.setEnabled(!pExist);
    }

    private void onRadioExist(ActionEvent evt) {
        switchToExist(true);
        onChange();
    }

    private void onRadioNew(ActionEvent evt) {
        switchToExist(false);
        onChange();
    }

    private void mNewDBActionPerformed(ActionEvent evt) {
    }

    /** Quotes an SQL identifier, doubling embedded quotes. */
    private static String quoteIdent(String pName) {
        // Wraps the name in double quotes and doubles any quote inside it, so `my"db` becomes
        // `"my""db"`. This keeps case and spaces as typed. A null name gives back null.
        if (pName == null)
            return null;
        return "\"" + pName.replace("\"", "\"\"") + "\"";
    }



    /**
     * Both models belong to this panel and are installed on the lists each time the step is
     * activated.
     */
    private final DefaultListModel<String> mDBListModel = new DefaultListModel<>();
    private final DefaultListModel<String> mTSListModel = new DefaultListModel<>();




    @Override
    public void stepActivate() {
        // Each activation empties and refills both models, so coming back to this step shows the
        // server's current databases and tablespaces.
        mDBList.setModel(mDBListModel);
        mTSList.setModel(mTSListModel);
        mDBListModel.removeAllElements();
        mTSListModel.removeAllElements();
        mParent.setDescription(mBundle.getString("LUICreateSelectDB.x.ChooseOrCreateDB")); // NOI18N
        // Names beginning with "template" are left out, which drops template0 and template1 from
        // the list. Results come back sorted by name.
        try (PreparedStatement aST = mParent.getSuperConn().prepareStatement("SELECT d.datname FROM " +
                "pg_catalog.pg_database d WHERE  datname NOT LIKE 'template%'  ORDER BY d.datname") ) { // NOI18N
            try (ResultSet aRS = aST.executeQuery()) {
                while (aRS.next()) {
                    mDBListModel.addElement(aRS.getString(1));
                }
            }
        } catch (SQLException ex) {
            // A failed database query is only reported; the tablespace query below still runs.
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                mBundle.getString("LUICreateSelectDB.x.FailedDBList"), // NOI18N
                JOptionPane.ERROR_MESSAGE);
        }
        // `pg_global` is left out because PostgreSQL does not allow a database to be placed in
        // that tablespace.
        try ( PreparedStatement aST = mParent.getSuperConn()
                .prepareStatement("SELECT ts.spcname FROM " +
                        "pg_catalog.pg_tablespace ts WHERE ts.spcname " +
                        "<> 'pg_global' ORDER BY ts.spcname");) { // NOI18N
            try (ResultSet aRS = aST.executeQuery()) {
                while (aRS.next()) {
                    mTSListModel.addElement(aRS.getString(1));
                }
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                mBundle.getString("LUICreateSelectDB.x.FailedTSList"), // NOI18N
                JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void stepDeactivate() {
    }

    /**
     * Created on the first successful Next and reused afterwards, so going back and pressing Next
     * again returns the same instance.
     */
    private LUICreateSelectSchema mNextStep = null;

    private javax.swing.JList<String> mDBList;
    private javax.swing.JScrollPane mDBListScroll;
    private javax.swing.JLabel mLabelNewDB;
    private javax.swing.JLabel mLabelTS;
    private javax.swing.JTextField mNewDB;
    private javax.swing.JRadioButton mRadioExist;
    private javax.swing.JRadioButton mRadioNew;

    private javax.swing.JList<String> mTSList;
    private javax.swing.JScrollPane mTSListScroll;

    @Override
    public MasterStep onButtonNext() {
        // Cleared first, so a failure at any later stage leaves the parent with no database set.
        mParent.setPGDatabase(null);
        // Holds the last SQL text attempted, so the error dialogs can show the statement that
        // failed.
        String aStatement = "";
        String aDatabase = "";

        if (mRadioExist.isSelected()) {
            // On the existing path nothing is created; control falls straight through to the
            // grants.
            aDatabase = mDBList.getSelectedValue();
        } else {
            aDatabase = mNewDB.getText();
            try {
                // The database and tablespace names go through `quoteIdent`. For example, a typed
                // name `My DB` is sent as `"My DB"`. The owner name is inserted as returned by
                // `getOwnerUser`.
                mParent.runSuperSQL(aStatement =
                    "CREATE DATABASE " + quoteIdent(aDatabase) + // NOI18N
                    " WITH OWNER " + mParent.getOwnerUser() + // NOI18N
                    " TABLESPACE " + quoteIdent(mTSList.getSelectedValue())); // NOI18N
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this, 
                    String.format("%s: %s\n%s: %s\n", // NOI18N
                    mBundle.getString("LUICreateSchemaObjects.x.SQLStatement"), // NOI18N
                    aStatement, mBundle.getString("LUICreateSchemaObjects.x.Error"), // NOI18N
                    ex.getMessage()), 
                    mBundle.getString("LUICreateSelectDB.x.FailedCreateDB"),  // NOI18N
                    JOptionPane.ERROR_MESSAGE);
                mParent.showLog();
                return null;
            }
        }
        // Runs on both paths: the owner gets all privileges with grant option, and the common user
        // gets only CONNECT on the chosen database.
        try {
            aStatement = "GRANT ALL PRIVILEGES ON DATABASE  " + quoteIdent(aDatabase) + // NOI18N
                " TO " + mParent.getOwnerUser() + " WITH GRANT OPTION"; // NOI18N
            mParent.runSuperSQL(aStatement);
            aStatement = "GRANT CONNECT ON DATABASE " + // NOI18N
                quoteIdent(aDatabase) +  " TO " + mParent.getCommonUser(); // NOI18N
            mParent.runSuperSQL(aStatement);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, 
                String.format("%s: %s\n%s: %s\n", // NOI18N
                mBundle.getString("LUICreateSchemaObjects.x.SQLStatement"), // NOI18N
                aStatement, mBundle.getString("LUICreateSchemaObjects.x.Error"), // NOI18N
                ex.getMessage()), 
                mBundle.getString("LUICreateSelectDB.x.FailedGrantPrivileges"),  // NOI18N
                JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }
        // The old owner connection is closed before reconnecting to the chosen database. The
        // parent's reference is cleared, so if the reconnect fails the parent holds no owner
        // connection.
        Connection aConn = mParent.getOwnerConn();
        if ( aConn != null ) {
            try {
                // A failure to close is ignored, since the connection is being discarded anyway.
                aConn.close();
            } catch (SQLException ex) {
                // Is not usual situation
            }
            mParent.setOwnerConn(null);
        }
        String aURL = String.format("jdbc:postgresql://%s:%s/%s", 
            mParent.getPGServer(), mParent.getPGPort(), // NOI18N
            aDatabase);
        try {
            aConn = DriverManager.getConnection(aURL, mParent.getOwnerUser(), mParent.getOwnerPasswd());
            // The database is recorded only once the owner can actually connect to it.
            mParent.setPGDatabase(aDatabase);
            mParent.setOwnerConn(aConn);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, 
            String.format("%s %s\n%s: %s\n", // NOI18N
            mBundle.getString("LUICreateSchemaObjects.x.FailedDBWithUser"), // NOI18N
            mParent.getOwnerUser(), 
            mBundle.getString("LUICreateSchemaObjects.x.Error"), // NOI18N
            ex.getMessage()), 
            mBundle.getString("LUIBundleDialog.x.DBConnectFailure"), //NOI18N
            JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }
            //  AutoClose with commonUser
        try (Connection aCommConn = DriverManager.getConnection(aURL,
                mParent.getCommonUser(), mParent.getCommonPasswd())) {
            mParent.setPGDatabase(aDatabase);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, 
            String.format("%s %s\n%s: %s\n", // NOI18N
            mBundle.getString("LUICreateSchemaObjects.x.FailedDBWithService"), // NOI18N
            mParent.getCommonUser(), mBundle.getString("LUICreateSchemaObjects.x.Error"),
            ex.getMessage()), 
            mBundle.getString("LUIBundleDialog.x.DBConnectFailure"), // NOI18N 
            JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }

        try {
            // The new superuser connection is opened before the old one is closed. If opening it
            // fails, the parent keeps its previous superuser connection.
            Connection aSuperConn =  DriverManager.getConnection(aURL, mParent.getSuperUser(), mParent.getSuperPasswd());
            Connection aOldConn = mParent.getSuperConn();
            if ( aOldConn != null )
                try {
                    aOldConn.close();
                } catch (SQLException ex) {
                    //  Unusual situation
                }
            // The plpgsql statement below runs only after this swap. In PostgreSQL an extension
            // belongs to one database.
            mParent.setSuperConn(aSuperConn);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, 
                String.format("%s %s\n%s: %s\n", // NOI18N 
                mBundle.getString("LUICreateSchemaObjects.x.FailedDBWithSuseruser"), // NOI18N
                mParent.getSuperUser(), 
                mBundle.getString("LUICreateSchemaObjects.x.Error"), // NOI18N
                ex.getMessage()),
                mBundle.getString("LUIBundleDialog.x.DBConnectFailure"), // NOI18N
                JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }

        try {
            // IF NOT EXISTS keeps this from failing when plpgsql is already installed, as it
            // usually is by default.
            aStatement = "CREATE EXTENSION IF NOT EXISTS plpgsql"; // NOI18N
            mParent.runSuperSQL(aStatement);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this,
                mBundle.getString("LUICreateSelectDB.x.FailedCreateExtension") + // NOI18N
                "\n" + mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + // NOI18N
                ": " + aStatement + "\n" + mBundle.getString("LUICreateSchemaObjects.x.Error") + // NOI18N
                ": " + ex.getMessage(), //NOI18N
                mBundle.getString("LUICreateSelectDB.x.FailedCreateExtension"), // NOI18N
                JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }

        // This is reached only when every stage above succeeded.
        if (mNextStep == null)
            mNextStep = new LUICreateSelectSchema(mParent, this);
        return mNextStep;
    }

}
