/*
 * Hosts a multi-step wizard dialog that swaps MasterStep panels in its central area on Back and
 * Next, starting with LUICreateStepPostgres. Steps read and write the shared connection and
 * account settings through the getters and setters. They run SQL through runSuperSQL or
 * runOwnerSQL and show text in the top description area. Both SQL runners append each statement
 * and its outcome to one shared log buffer, locking on it, so a worker thread can write while the
 * event thread reads with getLog. finish hands the collected settings to the owning
 * LUIBundleDialog, then closes both connections and disposes the dialog.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.event.ActionEvent;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JFrame;

public class LUICreateMaster extends javax.swing.JDialog {

    //SuperUser connection
    private java.sql.Connection mSuperConn;

    public Connection getSuperConn() {
        return mSuperConn;
    }

    //Owner connection
    private java.sql.Connection mOwnerConn;

    public Connection getOwnerConn() {
        return mOwnerConn;
    }
    //PG Server

    private String mPGServer;

    public String getPGServer() {
        return mPGServer;
    }

    public void setPGServer(String mPGServer) {
        this.mPGServer = mPGServer;
    }
    //PG Port

    private String mPGPort;

    public String getPGPort() {
        return mPGPort;
    }

    public void setPGPort(String mPGPort) {
        this.mPGPort = mPGPort;
    }
    //PG Database

    private String mPGDatabase;

    public String getPGDatabase() {
        return mPGDatabase;
    }

    public void setPGDatabase(String mPGDatabase) {
        this.mPGDatabase = mPGDatabase;
    }
    //SuperUser Name

    private String mSuperUser;

    public String getSuperUser() {
        return mSuperUser;
    }

    public void setSuperUser(String mSuperUser) {
        this.mSuperUser = mSuperUser;
    }
    //SuperUser Password

    private String mSuperPasswd;

    public String getSuperPasswd() {
        return mSuperPasswd;
    }

    public void setSuperPasswd(String mSuperPasswd) {
        this.mSuperPasswd = mSuperPasswd;
    }

    //Owner Name
    private String mOwnerUser;

    public String getOwnerUser() {
        return mOwnerUser;
    }

    public void setOwnerUser(String mOwnerUser) {
        this.mOwnerUser = mOwnerUser;
    }

    //Owner Password
    private String mOwnerPasswd;

    public String getOwnerPasswd() {
        return mOwnerPasswd;
    }

    public void setOwnerPasswd(String mOwnerPasswd) {
        this.mOwnerPasswd = mOwnerPasswd;
    }

    //Common Name
    private String mCommonUser;

    public String getCommonPasswd() {
        return mCommonPasswd;
    }

    public void setCommonPasswd(String mCommonPasswd) {
        this.mCommonPasswd = mCommonPasswd;
    }

    //Common Password
    private String mCommonPasswd;

    public String getCommonUser() {
        return mCommonUser;
    }

    public void setCommonUser(String mCommonUser) {
        this.mCommonUser = mCommonUser;
    }

    //Schema Name
    private String mSchemaName;

    public String getSchemaName() {
        return mSchemaName;
    }

    public void setSchemaName(String mSchemaName) {
        this.mSchemaName = mSchemaName;
    }

    public void setSuperConn(Connection pConn) {
        mSuperConn = pConn;
    }

    public void setOwnerConn(Connection pConn) {
        mOwnerConn = pConn;
    }
    /**
     * Set from initComponents to the i18n bundle that supplies the title and button texts.
     */
    ResourceBundle mBundle = null;

    /**
     * Shared SQL log. Every append and read locks on this builder because steps call the SQL
     * runners from a worker thread while the event thread reads. The initial capacity only avoids
     * early regrowth.
     */
    private StringBuilder mLog = new StringBuilder(16384);

    protected String getLog() {
        synchronized (mLog) {
            return mLog.toString();
        }
    }

    protected void log(String pText) {
        synchronized (mLog) {
            mLog.append(pText);
        }
    }

    /**
     * Runs one statement on the superuser connection. The statement is logged with a trailing
     * semicolon before it runs, so the log reads as a script even when the statement fails. On
     * failure the exception class and message are logged inside a comment and the same exception
     * is rethrown to the caller. A missing connection throws before anything is logged.
     */
    protected void runSuperSQL(String pSQL) throws SQLException {
        Connection aConn = getSuperConn();
        if (aConn == null) {
            throw new SQLException("Нет соединения с базой данных");
        }
        synchronized (mLog) {
            mLog.append("/* SuperUser */ ").append(pSQL).append(";\n");
        }
        try (CallableStatement aST = aConn.prepareCall(pSQL)) {
            aST.execute();
            log("/* OK */\n");
        } catch (SQLException ex) {
            synchronized (mLog) {
                mLog.append("/* Exception ").append(ex.getClass().getCanonicalName()).append("\n")
                        .append(ex.getMessage()).append("*/\n");
            }
            throw ex;
        }
    }

    /**
     * Same as runSuperSQL but on the owner connection, with the Owner marker in the log.
     */
    protected void runOwnerSQL(String pSQL) throws SQLException {
        Connection aConn = getOwnerConn();
        if (aConn == null) {
            throw new SQLException("Нет соединения с базой данных");
        }
        synchronized (mLog) {
            mLog.append("/* Owner */ ").append(pSQL).append(";\n");
        }
        try (CallableStatement aST = aConn.prepareCall(pSQL)) {
            aST.execute();
            synchronized (mLog) {
                mLog.append("/* OK */\n");
            }
        } catch (SQLException ex) {
            synchronized (mLog) {
                mLog.append("/* Exception ").append(ex.getClass().getCanonicalName()).append("\n")
                        .append(ex.getMessage()).append("*/\n");
            }
            throw ex;
        }
    }

    private MasterStep mCurrentStep;
    private final LUIBundleDialog mLUIDialog;

    /**
     * initComponents must run first because it creates mContentPanel, which receives the first
     * step. That step gets no previous step and is activated only after it has been added.
     */
    public LUICreateMaster(java.awt.Frame parent, boolean modal, LUIBundleDialog pLUIDialog) {
        super(parent, modal);
        mLUIDialog = pLUIDialog;
        initComponents();
        mCurrentStep = new LUICreateStepPostgres(this, null);
        mContentPanel.add(mCurrentStep);
        mCurrentStep.stepActivate();
    }

    private void initComponents() {

        mDescriptionScroll = new javax.swing.JScrollPane();
        mDescription = new javax.swing.JTextArea();
        mNavPanel = new javax.swing.JPanel();
        mButtonBack = new javax.swing.JButton();
        mButtonNext = new javax.swing.JButton();
        mContentPanel = new javax.swing.JPanel();

        // setModal(true) below makes the dialog modal whatever modal argument was passed. pack
        // applies the preferred size of 750 by 550, and resizing is off, so every step panel is
        // laid out in that fixed area.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        setTitle(bundle.getString("LUICreateMaster.title")); // NOI18N
        setMinimumSize(new java.awt.Dimension(350, 150));
        setModal(true);
        setPreferredSize(new java.awt.Dimension(750, 550));
        setResizable(false);
        setSize(new java.awt.Dimension(750, 550));

        mDescription.setEditable(false);
        mDescription.setBackground(new java.awt.Color(212, 208, 200));
        mDescription.setColumns(20);
        mDescription.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        mDescription.setLineWrap(true);
        mDescription.setRows(5);
        mDescription.setBorder(null);
        mDescriptionScroll.setViewportView(mDescription);

        getContentPane().add(mDescriptionScroll, java.awt.BorderLayout.PAGE_START);

        mNavPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        mButtonBack.setText(bundle.getString("LUICreateMaster.mButtonBack.text")); // NOI18N
        // Back starts disabled because the first step has no predecessor. Steps turn both buttons
        // on and off themselves through the protected fields.
        mButtonBack.setEnabled(false);
        mButtonBack.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonBackActionPerformed(evt);
            }
        });
        mNavPanel.add(mButtonBack);

        mButtonNext.setText(bundle.getString("LUICreateMaster.mButtonNext.text")); // NOI18N
        mBundle = bundle;
        mButtonNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonNextActionPerformed(evt);
            }
        });
        mNavPanel.add(mButtonNext);

        getContentPane().add(mNavPanel, java.awt.BorderLayout.PAGE_END);

        mContentPanel.setLayout(new java.awt.BorderLayout());
        getContentPane().add(mContentPanel, java.awt.BorderLayout.CENTER);

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Asks the current step for its successor, and null keeps the current step, as
     * LUICreateSchemaObjects always returns. Otherwise the description is cleared and the old step
     * is deactivated before the new one is added and activated. revalidate and repaint are needed
     * for the swapped child to appear.
     */
    private void mButtonNextActionPerformed(ActionEvent evt) {
        synchronized (this) {
            MasterStep aNextStep = mCurrentStep.onButtonNext();
            if (aNextStep != null) {
                mDescription.setText("");
                mCurrentStep.stepDeactivate();
                mContentPanel.removeAll();
                mCurrentStep = aNextStep;
                mContentPanel.add(aNextStep);
                mCurrentStep.stepActivate();
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Mirror of the Next handler using onButtonPrev. The step itself decides which panel to go
     * back to, so no history is kept here.
     */
    private void mButtonBackActionPerformed(ActionEvent evt) {
        synchronized (this) {
            MasterStep aPrevStep = mCurrentStep.onButtonPrev();
            if (aPrevStep != null) {
                mDescription.setText("");
                mCurrentStep.stepDeactivate();
                mContentPanel.removeAll();
                mCurrentStep = aPrevStep;
                mContentPanel.add(aPrevStep);
                mCurrentStep.stepActivate();
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Shows the accumulated log in a modal dialog only when it is non-empty, then starts a new
     * empty buffer. Each display therefore covers only the statements run since the previous one.
     */
    protected void showLog() {
        if (mLog.length() > 0) {
            LUIShowLogDialog aDlg = new LUIShowLogDialog((JFrame) getParent(), true, mLog.toString());
            aDlg.setVisible(true);
            mLog = new StringBuilder();
        }
    }

    /**
     * learnCreatedDatabase is called first, while both connections are still open and all settings
     * can still be read. Close failures are ignored so the second connection is still closed and
     * the dialog is still disposed.
     */
    protected void finish() {
        mLUIDialog.learnCreatedDatabase(this);
        try {
            Connection aConn = getOwnerConn();
            if (aConn != null) {
                aConn.close();
            }
        } catch (SQLException ex) {

        }
        try {
            Connection aConn = getSuperConn();
            if (aConn != null) {
                aConn.close();
            }
        } catch (SQLException ex) {

        }
        dispose();
    }

    /**
     * Steps put their explanatory text here, and each step switch clears it first.
     */
    protected void setDescription(String pDescr) {
        mDescription.setText(pDescr);
    }

    private javax.swing.JScrollPane mDescriptionScroll;
    /**
     * Protected so steps can enable or disable navigation directly.
     */
    protected javax.swing.JButton mButtonBack;
    protected javax.swing.JButton mButtonNext;
    private javax.swing.JPanel mContentPanel;
    private javax.swing.JTextArea mDescription;
    private javax.swing.JPanel mNavPanel;
}
