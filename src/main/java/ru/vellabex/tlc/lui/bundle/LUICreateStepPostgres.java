/*
 * First page of the database wizard. It asks for the PostgreSQL server, port, superuser and
 * password, with localhost, 5432 and postgres filled in. Next opens a JDBC connection to that
 * server's postgres database. Only if that succeeds does it hand the four settings and the live
 * connection to the LUICreateMaster, closing any connection an earlier Next left there. The
 * LUICreateSelectUser step is made once and reused on each later Next, so going back and forward
 * again returns the same page object. A null from onButtonNext keeps this page showing, and
 * activation disables Back.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.GridBagConstraints;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * First wizard step: the PostgreSQL server and the superuser that creates everything else.
 */
public class LUICreateStepPostgres extends MasterStep {

    /**
     * Set at the end of initComponents and used for the texts shown in stepActivate and in the
     * error dialog.
     */
    protected ResourceBundle mBundle = null;

    public LUICreateStepPostgres(LUICreateMaster pParent, MasterStep pPrevStep) {
        super(pParent, pPrevStep);
        initComponents();
    }

    /**
     * Lays out the four label and field pairs and fills in the default values.
     */
    private void initComponents() {

        mLabelServer = new javax.swing.JLabel();
        mServer = new javax.swing.JTextField();
        mLabelPort = new javax.swing.JLabel();
        mPort = new javax.swing.JTextField();
        mLabelUser = new javax.swing.JLabel();
        mUser = new javax.swing.JTextField();
        mLabelPasswd = new javax.swing.JLabel();
        mPasswd = new javax.swing.JPasswordField();

        java.awt.GridBagLayout aLayout = new java.awt.GridBagLayout();
        // Components sit in columns 0 and 2 and on even rows; the odd ones are gaps.
        aLayout.columnWidths = new int[] {0, 5, 0};
        // Seven rows: content on rows 0, 2, 4 and 6, with 10-pixel gap rows between them.
        aLayout.rowHeights = new int[] {0, 10, 0, 10, 0, 10, 0};
        setLayout(aLayout);

        ResourceBundle bundle = ResourceBundle.getBundle("i18n"); // NOI18N
        mLabelServer.setText(bundle.getString("LUICreateStepPostgres.mLabelServer.text")); // NOI18N
        addRow(mLabelServer, mServer, 0);
        mServer.setText("localhost");
        // Only the server field gets a fixed preferred size; the other fields take their width
        // from the column, which fills horizontally.
        mServer.setPreferredSize(new java.awt.Dimension(150, 20));

        mLabelPort.setText(bundle.getString("LUICreateStepPostgres.mLabelPort.text")); // NOI18N
        addRow(mLabelPort, mPort, 2);
        mPort.setText("5432");

        mLabelUser.setText(bundle.getString("LUICreateStepPostgres.mLabelUser.text")); // NOI18N
        addRow(mLabelUser, mUser, 4);
        mUser.setText("postgres");

        mLabelPasswd.setText(bundle.getString("LUICreateStepPostgres.mLabelPasswd.text")); // NOI18N
        addRow(mLabelPasswd, mPasswd, 6);

        mBundle = bundle;
    }

    private void addRow(javax.swing.JLabel pLabel, javax.swing.JComponent pField, int pRow) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = pRow;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(pLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = pRow;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(pField, gridBagConstraints);
    }

    @Override
    public void stepActivate() {
        // There is no step before this one.
        mParent.mButtonBack.setEnabled(false);
        mParent.mButtonNext.setEnabled(true);
        // The wizard's description area shows this step's help text each time the step becomes
        // active.
        mParent.setDescription(mBundle.getString("LUICreateStepPostgres.x.Description"));
    }

    @Override
    public void stepDeactivate() {
    }

    /**
     * Null until the first successful Next.
     */
    private LUICreateSelectUser mNextStep;

    /**
     * Connects to the server's postgres database as the superuser. On success the settings and
     * the connection go to the wizard, replacing an earlier connection; on failure the error is
     * shown and the step stays.
     */
    @Override
    public MasterStep onButtonNext() {
        String aURL = String.format("jdbc:postgresql://%s:%s/postgres", mServer.getText(), mPort.getText());
        Connection aConn;
        try {
            // The password chars become a String only for this call; nothing is stored until the
            // connection has opened.
            aConn = DriverManager.getConnection(aURL, mUser.getText(), new String(mPasswd.getPassword()));
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this,
                    String.format("%s\n%s: %s", aURL, mBundle.getString("LUICreateSchemaObjects.x.Error"), ex.getMessage()),
                    mBundle.getString("LUIBundleDialog.x.DBConnectFailure"), JOptionPane.ERROR_MESSAGE);
            // Null tells the wizard to stay on this step, so the user can correct the fields.
            return null;
        }
        // These settings are copied only after the connection has opened, so the wizard never
        // holds settings that failed to connect.
        mParent.setPGServer(mServer.getText());
        mParent.setPGPort(mPort.getText());
        mParent.setSuperUser(mUser.getText());
        mParent.setSuperPasswd(new String(mPasswd.getPassword()));
        // An earlier Next may have left a connection. It is closed before being replaced so that
        // it is not left open.
        Connection aOldConn = mParent.getSuperConn();
        if (aOldConn != null) {
            try {
                aOldConn.close();
            } catch (SQLException ex) {
                // The old connection is discarded either way
            }
        }
        // From here on the wizard owns this connection.
        mParent.setSuperConn(aConn);

        // The next step is created once, so it keeps its state when the user comes back here and
        // presses Next again.
        if (mNextStep == null) {
            mNextStep = new LUICreateSelectUser(mParent, this);
        }
        return mNextStep;
    }

    private javax.swing.JLabel mLabelPasswd;
    private javax.swing.JLabel mLabelPort;
    private javax.swing.JLabel mLabelServer;
    private javax.swing.JLabel mLabelUser;
    private javax.swing.JPasswordField mPasswd;
    private javax.swing.JTextField mPort;
    private javax.swing.JTextField mServer;
    private javax.swing.JTextField mUser;
}
