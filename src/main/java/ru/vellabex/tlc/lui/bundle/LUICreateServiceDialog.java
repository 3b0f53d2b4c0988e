/*
 * Collects the settings of a new Windows service in a modal form and installs it through
 * LUIBundleService. The constructor builds the form, puts the given name into both the service
 * name and display name fields, and fills in the current Windows user as the account when that
 * lookup works. Install builds a quoted command line from the executable path and the current
 * config file, then passes it with the form fields to createService. Only a successful install
 * records the service name and closes the dialog. Cancel or the window's close box disposes
 * without recording one, so after the dialog returns, getInstalledServiceName tells an install
 * from a cancel.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.GridBagConstraints;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Modal dialog that installs the bundle as a Windows service. The service runs the program's own
 * executable with the current config file.
 */
public class LUICreateServiceDialog extends javax.swing.JDialog {

    /**
     * Start types in the order of the combo box items.
     */
    private static final int[] START_TYPES = {
        LUIBundleService.SERVICE_STARTUP_AUTO,
        LUIBundleService.SERVICE_STARTUP_MANUAL,
        LUIBundleService.SERVICE_STARTUP_DISABLED
    };

    /**
     * Null until createService succeeds.
     */
    private String mInstalledServiceName = null;

    /**
     * initComponents must run first, because the text fields it fills only exist once it has
     * created them.
     */
    public LUICreateServiceDialog(JFrame parent, boolean modal, String pServiceName) {
        super(parent, modal);
        initComponents();
        mServiceName.setText(pServiceName);
        mDisplayName.setText(pServiceName);
        try {
            // If the user name lookup throws, the error is dropped on purpose, and the dialog
            // still opens.
            mAccount.setText(LUIBundleService.getWinUserName());
        } catch (Exception ex) {
            // The account stays empty and can be typed in
        }
    }

    /**
     * Builds the fields, the label grid and the button row, then sizes and centres the dialog.
     * mBundle is only set near the end, but no button can fire before the dialog is shown.
     */
    private void initComponents() {

        mServiceName = new javax.swing.JTextField();
        mDisplayName = new javax.swing.JTextField();
        mStartType = new javax.swing.JComboBox<>();
        mAccount = new javax.swing.JTextField();
        mPassword = new javax.swing.JPasswordField();
        mDescription = new javax.swing.JTextField();
        mFieldsPane = new javax.swing.JPanel();
        mButtonsPane = new javax.swing.JPanel();
        mButtonInstall = new javax.swing.JButton();
        mButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The "i18n" bundle is looked up for the default locale; a missing key makes getString
        // throw MissingResourceException while the dialog is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n"); // NOI18N
        setTitle(bundle.getString("LUICreateServiceDialog.title")); // NOI18N

        java.awt.GridBagLayout aLayout = new java.awt.GridBagLayout();
        // Labels in column 0, fields in column 2; odd columns and rows are gaps.
        aLayout.columnWidths = new int[] {0, 5, 0};
        // Eleven rows: the six field rows sit at 0, 2, 4, 6, 8 and 10, with 5-pixel gap rows
        // between them.
        aLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        mFieldsPane.setLayout(aLayout);
        mFieldsPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The item order here must match START_TYPES: selected index 1, for example, maps to
        // LUIBundleService.SERVICE_STARTUP_MANUAL.
        mStartType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {
            bundle.getString("LUICreateServiceDialog.x.StartAuto"),
            bundle.getString("LUICreateServiceDialog.x.StartManual"),
            bundle.getString("LUICreateServiceDialog.x.StartDisabled")}));

        // Rows are passed as even numbers so that they land on the content rows of the layout, not
        // on the gaps.
        addRow(bundle.getString("LUICreateServiceDialog.x.ServiceName"), mServiceName, 0);
        addRow(bundle.getString("LUICreateServiceDialog.x.DisplayName"), mDisplayName, 2);
        addRow(bundle.getString("LUICreateServiceDialog.x.StartType"), mStartType, 4);
        addRow(bundle.getString("LUICreateServiceDialog.x.Account"), mAccount, 6);
        addRow(bundle.getString("LUICreateServiceDialog.x.Password"), mPassword, 8);
        addRow(bundle.getString("LUICreateServiceDialog.x.Description"), mDescription, 10);
        getContentPane().add(mFieldsPane, java.awt.BorderLayout.CENTER);

        mButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        mButtonInstall.setText(bundle.getString("LUICreateServiceDialog.mButtonInstall.text")); // NOI18N
        mButtonInstall.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mButtonInstallActionPerformed(evt);
            }
        });
        mButtonsPane.add(mButtonInstall);
        mButtonCancel.setText(bundle.getString("LUICreateServiceDialog.mButtonCancel.text")); // NOI18N
        mButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        mButtonsPane.add(mButtonCancel);
        getContentPane().add(mButtonsPane, java.awt.BorderLayout.PAGE_END);

        // Kept for the error dialog in mButtonInstallActionPerformed.
        mBundle = bundle;
        // pack sizes the dialog from the fixed 250x22 field sizes; null centres it on the screen
        // rather than over the parent.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Puts the label in column 0 and the field in column 2 of the given row. Both fill
     * horizontally, and the fixed preferred size sets the width of the field column.
     */
    private void addRow(String pLabel, javax.swing.JComponent pField, int pRow) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = pRow;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        mFieldsPane.add(new javax.swing.JLabel(pLabel), gridBagConstraints);
        pField.setPreferredSize(new java.awt.Dimension(250, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = pRow;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        mFieldsPane.add(pField, gridBagConstraints);
    }

    /**
     * The service starts the program's executable with the config file it uses now. A failure is
     * shown and the dialog stays open.
     */
    private void mButtonInstallActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // The executable path is wrapped in quotes so that a path with spaces stays one
            // argument on the service command line.
            String aBinaryPath = "\"" + LUIBundleService.getExecutablePath() + "\"";
            if (LUIBundleService.getConfig() != null) {
                // The config location goes through toURI and File so that the command line gets a
                // local file path rather than a URI form. The path is quoted for the same reason
                // as the executable. With no config, the command line is just the quoted
                // executable.
                aBinaryPath += " -c \"" + new File(LUIBundleService.getConfig().toURI()).getPath() + "\"";
            }
            // The start type is picked by the combo's index into START_TYPES. The password chars
            // are turned into a String only for this call.
            LUIBundleService.createService(
                    mServiceName.getText(),
                    mDisplayName.getText(),
                    START_TYPES[mStartType.getSelectedIndex()],
                    aBinaryPath,
                    null,
                    mAccount.getText(),
                    new String(mPassword.getPassword()),
                    mDescription.getText());
            // This point is reached only when createService returned without throwing.
            mInstalledServiceName = mServiceName.getText();
            dispose();
        } catch (Throwable ex) {
            // Throwable is caught so that any failure, even an Error, ends in a message rather
            // than an unhandled exception. The message is the class name on one line and the
            // exception message below it. The dialog stays open so the user can change the fields
            // and retry.
            JOptionPane.showMessageDialog(this, ex.getClass().getCanonicalName() + "\n" + ex.getMessage(),
                    mBundle.getString("LUICreateServiceDialog.x.FailedToInstall"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * @return the name of the installed service, or null when the dialog was closed without one.
     */
    public String getInstalledServiceName() {
        return mInstalledServiceName;
    }

    /**
     * Set by initComponents; it stays null only while the dialog is being built.
     */
    protected ResourceBundle mBundle = null;
    private javax.swing.JTextField mAccount;
    private javax.swing.JButton mButtonCancel;
    private javax.swing.JButton mButtonInstall;
    private javax.swing.JPanel mButtonsPane;
    private javax.swing.JTextField mDescription;
    private javax.swing.JTextField mDisplayName;
    private javax.swing.JPanel mFieldsPane;
    private javax.swing.JPasswordField mPassword;
    private javax.swing.JTextField mServiceName;
    private javax.swing.JComboBox<String> mStartType;
}
