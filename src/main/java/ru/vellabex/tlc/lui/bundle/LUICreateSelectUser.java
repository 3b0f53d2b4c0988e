/*
 * Second wizard step: the user either picks an existing PostgreSQL login (listed from pg_user
 * through the parent's super connection) or enters a new one, and in both cases gives a password
 * for a companion "<name>_common" service login. onChange runs after every edit, selection or
 * radio change and decides whether the parent's Next button is enabled. stepActivate reloads the
 * user list each time the step is shown. onButtonNext then creates the owner if needed, opens and
 * keeps an owner connection, creates the service login if it does not exist, and test-logs-in with
 * it before handing over to LUICreateSelectDB.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements the MasterStep hooks stepActivate, stepDeactivate and onButtonNext; mParent supplies
 * the Next and Back buttons, the connections and the owner and service credentials that this step
 * fills in.
 */
public class LUICreateSelectUser extends MasterStep {

    protected ResourceBundle mBundle = null;
    
    /**
     * Static, so every instance shares it; each call to initComponents loads it again from the
     * bundle.
     */
    private static String TT_USER;
    private static String TT_PASS;

    /**
     * Sends each insert, remove or attribute change in a watched text field to onChange, so Next
     * is recomputed on every keystroke.
     */
    private final DocumentListener mChangeListener = new DocumentListener() {

        @Override
        public void insertUpdate(DocumentEvent e) {
            onChange();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            onChange();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            onChange();
        }

    };

    /**
     * Taken from mPass2 right after it is built, so a later reset brings back the look-and-feel
     * border rather than a fixed one.
     */
    private final Border mGoodBorder;
    private final Border mBadBorder;

    /**
     * Creates new form LUICreateSelectUser
     */
    public LUICreateSelectUser(LUICreateMaster pParent, MasterStep previousStep) {
        // initComponents must run first: it creates every field used below and is the only place
        // mBundle and the tooltip texts are assigned.
        super(pParent, previousStep);
        initComponents();
        // The group makes the two radio buttons exclusive, so at any time only one of the two
        // branches in onChange and onButtonNext applies.
        ButtonGroup aBG = new ButtonGroup();
        aBG.add(mRadioExist);
        aBG.add(mRadioNew);
        mUserList.addListSelectionListener(
                e -> onChange());
        
        // Matches mRadioExist being preselected in initComponents, so the new-user fields start
        // disabled.
        switchToExist(true);
        
        // The listeners are attached only after initComponents, so the default "lui" placed in
        // mUser does not trigger onChange before mGoodBorder exists.
        mUser.getDocument().addDocumentListener(mChangeListener);
        mPass1.getDocument().addDocumentListener(mChangeListener);
        mPass2.getDocument().addDocumentListener(mChangeListener);
        mExistPass.getDocument().addDocumentListener(mChangeListener);
        mCommonPwd.getDocument().addDocumentListener(mChangeListener);
        mGoodBorder = mPass2.getBorder();
        mBadBorder = new LineBorder(Color.RED);
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {

        mMainPanel = new javax.swing.JPanel();
        mLabelUser = new javax.swing.JLabel();
        mRadioExist = new javax.swing.JRadioButton();
        mUserListScroll = new javax.swing.JScrollPane();
        mUserList = new javax.swing.JList<>();
        mExistPass = new javax.swing.JPasswordField();
        mLabelExistPass = new javax.swing.JLabel();
        mRadioNew = new javax.swing.JRadioButton();
        mUser = new javax.swing.JTextField();
        mLabelPass1 = new javax.swing.JLabel();
        mPass1 = new javax.swing.JPasswordField();
        mLabelPass2 = new javax.swing.JLabel();
        mPass2 = new javax.swing.JPasswordField();
        mCommonPwdLabel = new javax.swing.JLabel();
        mCommonPwd = new javax.swing.JPasswordField();

        setLayout(new java.awt.BorderLayout());

        java.awt.GridBagLayout mMainPanelLayout = new java.awt.GridBagLayout();
        // Content sits in even columns and rows; the odd entries are 5 px column gaps and 10 px
        // row gaps. Row 14 holds nothing, so a double gap appears above the service password row.
        mMainPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
        mMainPanelLayout.rowHeights = new int[] {0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0};
        mMainPanel.setLayout(mMainPanelLayout);

        mLabelUser.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("i18n"); // NOI18N
        // Read before the fields below take them as their tooltips.
        TT_USER = bundle.getString("LUICreateSelectUser.x.TT_USER");
        TT_PASS = bundle.getString("LUICreateSelectUser.x.TT_PASS");
        mLabelUser.setText(bundle.getString("LUICreateSelectUser.mLabelUser.text")); // NOI18N
        mLabelUser.setToolTipText(TT_USER);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mLabelUser, gridBagConstraints);

        mRadioExist.setSelected(true);
        mRadioExist.setText(bundle.getString("LUICreateSelectUser.mRadioExist.text")); // NOI18N
        mRadioExist.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        mRadioExist.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRadioExist(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        mMainPanel.add(mRadioExist, gridBagConstraints);

        mUserListScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        mUserListScroll.setMaximumSize(new java.awt.Dimension(270, 100));
        mUserListScroll.setMinimumSize(new java.awt.Dimension(270, 100));
        mUserListScroll.setPreferredSize(new java.awt.Dimension(270, 100));

        // Shown only until stepActivate swaps in mUserListModel.
        mUserList.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public String getElementAt(int i) { return strings[i]; }
        });
        mUserList.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A fixed 250 px cell width inside the 270 px scroll pane leaves room for the
        // always-visible vertical scroll bar.
        mUserList.setFixedCellWidth(250);
        mUserListScroll.setViewportView(mUserList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mUserListScroll, gridBagConstraints);

        mExistPass.setToolTipText(TT_PASS);
        mExistPass.setPreferredSize(new java.awt.Dimension(120, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        mMainPanel.add(mExistPass, gridBagConstraints);

        mLabelExistPass.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        mLabelExistPass.setText(bundle.getString("LUICreateSelectUser.mLabelExistPass.text")); // NOI18N
        mLabelExistPass.setToolTipText(TT_PASS);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mLabelExistPass, gridBagConstraints);

        mRadioNew.setText(bundle.getString("LUICreateSelectUser.mRadioNew.text")); // NOI18N
        mRadioNew.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        mRadioNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRadioNew(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        mMainPanel.add(mRadioNew, gridBagConstraints);

        // Prefilled owner name for the new-user branch; onChange turns it into the label "...
        // lui_common".
        mUser.setText("lui");
        mUser.setToolTipText(TT_USER);
        mUser.setMinimumSize(new java.awt.Dimension(120, 20));
        mUser.setPreferredSize(new java.awt.Dimension(120, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        mMainPanel.add(mUser, gridBagConstraints);

        mLabelPass1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        mLabelPass1.setText(bundle.getString("LUICreateSelectUser.mLabelPass1.text")); // NOI18N
        mLabelPass1.setToolTipText(TT_PASS);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mLabelPass1, gridBagConstraints);

        mPass1.setToolTipText(TT_PASS);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mPass1, gridBagConstraints);

        mLabelPass2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        mLabelPass2.setText(bundle.getString("LUICreateSelectUser.mLabelPass2.text")); // NOI18N
        mLabelPass2.setToolTipText(TT_PASS);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mLabelPass2, gridBagConstraints);

        mPass2.setToolTipText(TT_PASS);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mPass2, gridBagConstraints);

        mCommonPwdLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        mCommonPwdLabel.setText(bundle.getString("LUICreateSelectUser.mCommonPwdLabel.text")); // NOI18N
        mCommonPwdLabel.setMaximumSize(new java.awt.Dimension(250, 14));
        mCommonPwdLabel.setMinimumSize(new java.awt.Dimension(250, 14));
        mCommonPwdLabel.setPreferredSize(new java.awt.Dimension(250, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mCommonPwdLabel, gridBagConstraints);

        mCommonPwd.setPreferredSize(new java.awt.Dimension(120, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mMainPanel.add(mCommonPwd, gridBagConstraints);

        // onChange and stepActivate read their texts from this bundle.
        mBundle = bundle;
        
        add(mMainPanel, java.awt.BorderLayout.CENTER);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel mLabelExistPass;
    private javax.swing.JPasswordField mCommonPwd;
    private javax.swing.JLabel mCommonPwdLabel;
    private javax.swing.JPasswordField mExistPass;
    private javax.swing.JLabel mLabelPass1;
    private javax.swing.JLabel mLabelPass2;
    private javax.swing.JLabel mLabelUser;
    private javax.swing.JPanel mMainPanel;
    private javax.swing.JPasswordField mPass1;
    private javax.swing.JPasswordField mPass2;
    private javax.swing.JRadioButton mRadioExist;
    private javax.swing.JRadioButton mRadioNew;
    private javax.swing.JScrollPane mUserListScroll;
    private javax.swing.JTextField mUser;
    private javax.swing.JList<String> mUserList;
    // End of variables declaration

    void switchToExist(boolean pExist) {
        mUserList.setEnabled(pExist);
        mExistPass.setEnabled(pExist);
        mUser.setEnabled(!pExist);
        mPass1.setEnabled(!pExist);
        mPass2.setEnabled(!pExist);
    }

    private void onRadioExist(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onRadioExist
        switchToExist(true);
        onChange();
    }//GEN-LAST:event_onRadioExist

    private void onRadioNew(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onRadioNew
        switchToExist(false);
        onChange();
    }//GEN-LAST:event_onRadioNew

    /**
     * Sets Next and the service-password label from the current inputs; a final check at the end
     * can only turn Next off. Existing mode needs a selected user and a non-empty password. New
     * mode needs a name and two equal, non-empty passwords. Both modes also need a non-empty
     * service password.
     */
    private void onChange() {
        if (mRadioExist.isSelected()) {
            mParent.mButtonNext.setEnabled(mUserList.getSelectedIndex() >= 0 && mExistPass.getPassword().length > 0);
            // Null when nothing is selected; the label then shows only the bundle text followed by
            // a space, with no "_common" name.
            String aName = mUserList.getSelectedValue();
            if (aName == null) {
                aName = "";
            }
            else {
                aName += "_common";
            }
            mCommonPwdLabel.setText(String.format("%s %s",
                    mBundle.getString("LUICreateSelectUser.x.ServiceUserPassword"),
                    aName
            ));
        } else {
            // Here the name is always followed by "_common", even when mUser is empty, which gives
            // the label "... _common".
            mCommonPwdLabel.setText(String.format("%s %s_common",
                    mBundle.getString("LUICreateSelectUser.x.ServiceUserPassword"),
                    mUser.getText()
            ));

            // Disabled first, so each early return below leaves Next off. Those returns also skip
            // the border update, so mPass2 keeps whatever border it had last.
            mParent.mButtonNext.setEnabled(false);
            if (mUser.getText().isEmpty()) {
                return;
            }
            if (mPass1.getPassword().length == 0) {
                return;
            }
            if (mPass2.getPassword().length == 0) {
                return;
            }

            // Compared as Strings, so "abc" and "abc" enable Next, while "abc" and "abd" get the
            // red border and the mismatch tooltip and Next stays disabled.
            String aP1 = new String(mPass1.getPassword());
            String aP2 = new String(mPass2.getPassword());
            if (aP1.contentEquals(aP2)) {
                mPass2.setBorder(mGoodBorder);
                mPass2.setToolTipText(TT_PASS);

                mParent.mButtonNext.setEnabled(true);
            } else {
                mPass2.setBorder(mBadBorder);
                mPass2.setToolTipText(mBundle.getString("LUICreateSelectUser.x.PassNotMatch"));
            }
        }
        // Reached from both branches unless an early return fired; an empty service password
        // overrides any enable set above.
        if (mCommonPwd.getPassword().length <= 0) {
            mParent.mButtonNext.setEnabled(false);
        }
    }

    /**
     * The list model used from the first activation on; filled again from pg_user on every
     * stepActivate.
     */
    private final DefaultListModel<String> mUserListModel = new DefaultListModel<>();
    
    /**
     * Runs each time the step is shown. Clearing the model also drops any earlier selection, so
     * the user has to pick again before Next turns on.
     */
    @Override
    public void stepActivate() {
        mParent.mButtonBack.setEnabled(true);
        mParent.setDescription(mBundle.getString("LUICreateSelectUser.x.Description"));
        
        mUserList.setModel(mUserListModel);
        mUserList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mUserListModel.removeAllElements();
        
        Connection aConn = mParent.getSuperConn();
        // With no super connection the list stays empty, so existing mode cannot enable Next.
        if (aConn != null) {
            // In LIKE, "\_" matches a literal underscore, so logins ending in "_common" or "_deny"
            // are left out. For example "shop_common" is hidden while "shopcommon" is listed.
            try (PreparedStatement aQ = aConn.prepareStatement(
                            "SELECT u.usename FROM pg_catalog.pg_user u WHERE u.usename not like '%\\_common' and u.usename not like '%\\_deny'  ORDER BY u.usename");
                    ResultSet aRS = aQ.executeQuery();
            ) {
               while (aRS.next()) {
                    mUserListModel.addElement(aRS.getString(1));
               }
            }
            catch (SQLException ex) {
                // Rows read before the failure remain in the list.
                JOptionPane.showMessageDialog(this, 
                        ex.getMessage(), 
                        mBundle.getString("LUICreateSelectUser.x.FailedUserList"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        // Recomputes Next against the reloaded, unselected list.
        onChange();
    }

    @Override
    public void stepDeactivate() {
    }

    /**
     * Created on the first successful Next and reused afterwards, so going back and forward
     * returns the same instance.
     */
    private LUICreateSelectDB mNextStep;

    /**
     * Wraps a name in double quotes and doubles any inner quote: a"b becomes "a""b". This lets
     * mixed-case names and names with special characters reach CREATE USER and COMMENT ON ROLE
     * unchanged.
     */
    private static String quoteIdentifier(String pName) {
        return "\"" + pName.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the next step on success, or null after showing an error dialog so the wizard stays
     * on this step. The steps run in order: clear owner state, create or adopt the owner, open the
     * owner connection, ensure the service login exists, then log in with it once as a test.
     */
    @Override
    public MasterStep onButtonNext() {
        String aStatement = "";
        String aOwnerUser;
        String aOwnerPasswd;
        String aCommonUser;
        // Read once here; the same value is used both to create the service login and to test it.
        String aCommonPasswd = new String(mCommonPwd.getPassword());

        // Cleared first, so a failed attempt does not leave the previous owner's connection, name
        // or password in the parent.
        mParent.setOwnerConn(null);
        mParent.setOwnerUser(null);
        mParent.setOwnerPasswd(null);

        if (mRadioNew.isSelected()) {
            aOwnerUser = mUser.getText();
            aOwnerPasswd = new String(mPass1.getPassword());
            aCommonUser = aOwnerUser + "_common";

            try {
                // Single quotes in the password are doubled for the SQL string literal: O'k
                // becomes 'O''k'.
                aStatement = "CREATE USER " + quoteIdentifier(aOwnerUser)
                        + " WITH LOGIN CREATEDB CREATEROLE INHERIT PASSWORD '"
                        + aOwnerPasswd.replace("'", "''")
                        + "'";
                mParent.runSuperSQL(aStatement);

                aStatement = "COMMENT ON ROLE " + quoteIdentifier(aOwnerUser) + " IS '"
                        + mBundle.getString("LUICreateSelectUser.x.CommentSuperUser")
                        + "'";
                mParent.runSuperSQL(aStatement);

                // Stored only after both statements succeed; if either fails, the owner fields
                // stay null from the reset above.
                mParent.setOwnerUser(aOwnerUser);
                mParent.setOwnerPasswd(aOwnerPasswd);
            } catch (SQLException ex) {

                // aStatement holds the statement assigned last, so the dialog shows the one that
                // failed.
                JOptionPane.showMessageDialog(this,
                        mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + ": " + aStatement + "\n"
                        + mBundle.getString("LUICreateSchemaObjects.x.Error") + ": " + ex.getMessage(),
                        mBundle.getString("LUICreateSelectUser.x.FailedCreateSuperUser"),
                        JOptionPane.ERROR_MESSAGE);
                mParent.showLog();
                return null;
            }
        } else {
            // onChange enables Next in this mode only when a user is selected.
            aOwnerUser = mUserList.getSelectedValue();
            mParent.setOwnerUser(aOwnerUser);
            aOwnerPasswd = new String(mExistPass.getPassword());
            mParent.setOwnerPasswd(aOwnerPasswd);

            aCommonUser = aOwnerUser + "_common";
        }

        // Always points at the "postgres" database on the server and port held by the parent.
        String aURL = String.format("jdbc:postgresql://%s:%s/postgres",
                        mParent.getPGServer(),
                        mParent.getPGPort()
        );

        // The owner connection stays open for the following steps
        try {
            // Logs in with the owner credentials just stored. For an existing user this is the
            // first check of the password typed into mExistPass.
            Connection aConn = DriverManager.getConnection(aURL,
                    mParent.getOwnerUser(),
                    mParent.getOwnerPasswd());
            mParent.setOwnerConn(aConn);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, 
                    ex.getMessage(), 
                    mBundle.getString("LUICreateSelectUser.x.ConnectFailureSuperUser"), JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }
        
        // --- FIND COMMON USER ---
        try {
            // Looked up with the super connection, because the new owner may not be allowed to
            // read pg_user.
            Connection superConn = mParent.getSuperConn();
            aStatement = "SELECT COUNT(1) FROM pg_catalog.pg_user u WHERE u.usename=?";
            try (PreparedStatement aST = superConn.prepareStatement(aStatement)) {
                aST.setString(1, aCommonUser);
                try (ResultSet aRS = aST.executeQuery()) {
                    // COUNT always returns exactly one row, so the result of next() is not
                    // checked.
                    aRS.next();
                    // The service login is created only when it is missing. If it already exists,
                    // its password is left as it is, and the test login below shows whether the
                    // typed password matches.
                    if (aRS.getInt(1) <= 0) {
                        try {
                            aStatement = "CREATE USER " + quoteIdentifier(aCommonUser)
                                + " WITH LOGIN PASSWORD '"
                                + aCommonPasswd.replace("'", "''")
                                + "'";
                            mParent.runSuperSQL(aStatement);
                                
                            aStatement = "COMMENT ON ROLE " + quoteIdentifier(aCommonUser) + " IS '"
                                + mBundle.getString("LUICreateSelectUser.x.CommentServiceUser")
                                + "' ";
                            mParent.runSuperSQL(aStatement);
                        } catch (SQLException ex) {    
                            JOptionPane.showMessageDialog(this,
                                    mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + ": " + aStatement + "\n"
                                    + mBundle.getString("LUICreateSchemaObjects.x.Error") + ": " + ex.getMessage(),
                                    mBundle.getString("LUICreateSelectUser.x.FailedCreateServiceUser"),
                                    JOptionPane.ERROR_MESSAGE);
                            mParent.showLog();
                            return null;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // Reached when the lookup query fails. Errors from creating the service login are
            // handled by the inner catch and return before this point.
            JOptionPane.showMessageDialog(this,
                    mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + ": " + aStatement + "\n"
                    + mBundle.getString("LUICreateSchemaObjects.x.Error") + ": " + ex.getMessage(),
                    mBundle.getString("LUICreateSelectUser.x.FailedToFindServiceUser"),
                    JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }
        // --- TEST COMMON USER ---
        try (Connection aConn = DriverManager.getConnection(aURL,
                aCommonUser,
                aCommonPasswd)) {
            // The service credentials reach the parent only after that login succeeds.
            mParent.setCommonUser(aCommonUser);
            mParent.setCommonPasswd(aCommonPasswd);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, 
                    ex.getMessage(), 
                    mBundle.getString("LUICreateSelectUser.x.ConnectFailureServiceUser") + " " + aCommonUser,
                    JOptionPane.ERROR_MESSAGE);
            mParent.showLog();
            return null;
        }

        // Built lazily with this step as its previous step.
        if (mNextStep == null) {
            mNextStep = new LUICreateSelectDB(mParent, this);
        }
        return mNextStep;
    }
}
