/*
 * Swing settings dialog that loads database, schema and web-port values from an XML config
 * document into text fields, lets the user edit, check and save them, and starts or stops a web
 * server built from those values. The constructor builds the components, fills the fields through
 * readConfig, and only then attaches a FieldChangeListener to each tracked field, so edits are
 * measured against the loaded text and drive the Save button. Database actions go through
 * pgConnect, which also stores the last URL it built in mDbURL; startTomcat later passes that URL
 * to the connection pool. Static slash-path helpers read and write nodes below the document root,
 * and the service button installs or removes a Windows service and records its name under
 * lui/winservice.
 */
package ru.vellabex.tlc.lui.bundle;

import LuiDb.LuiDbConnectPool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Основной диалог с интерфейсом панели управления.
 */
public class LUIBundleDialog extends javax.swing.JDialog
{

    /**
     * Форматер для полей, содержащих значения TCP портов.
     */
    public static final NumberFormatter stPortFormat = new NumberFormatter();
    /**
     * Флаг, определяющий, изменялись ли поля на форме
     */
    private boolean mIsChanged = false;
    /**
     * Контейнер FieldChangeListener, которые следят за изменениями на форме.
     */
    private final LinkedList<FieldChangeListener> mChangeListeners = new LinkedList<>();
    /**
     * URL к базе данных, которая использует LUI
     */
    private String mDbURL;

    /**
     * Handle returned by LUIBundleService.runTomcat, null while no server is running.
     * mStartButtonActionPerformed decides between start and stop by whether this is null, and
     * mOpenWebButton is enabled exactly when it is non-null after each toggle.
     */
    private TomcatServer mServer;

    // <editor-fold defaultstate="collapsed" desc="Чтение конфигурации и генерация элементов на основе конфига">
    private void trackChanges(JTextComponent pField)
    {
        // The new listener takes the field's current text as its baseline, so this must be called
        // after the field holds its loaded value; the list is locked because isFieldsChanged walks
        // the same list.
        synchronized (mChangeListeners)
        {
            mChangeListeners.add(new FieldChangeListener(pField));
        }
    }

    /**
     * Returns true as soon as any tracked field differs from its baseline, and false when none
     * does or no field is tracked yet. It drives the Save button and the question asked before
     * installing a service.
     */
    private boolean isFieldsChanged()
    {
        synchronized (mChangeListeners)
        {
            if (mChangeListeners.stream().anyMatch(aL -> aL.isChanged()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * State is recomputed over every listener instead of trusting the field that fired, so with
     * host and port both edited, reverting only the port to its baseline still leaves Save
     * enabled.
     */
    private synchronized void onFieldChange(JTextComponent pField)
    {
        mButtonSave.setEnabled(isFieldsChanged());
    }

    /**
     * Watches one text component's document and compares its full text with a baseline snapshot
     * after every edit, colouring the text blue while it differs and black when it matches again.
     */
    private class FieldChangeListener implements DocumentListener
    {

        private final JTextComponent mField;
        /**
         * Text the field is compared against; taken in the constructor and again in reset after a
         * successful save.
         */
        private String mStartValue;
        /**
         * Result of the last comparison, read through isChanged by the outer dialog when it
         * recomputes the Save button.
         */
        private boolean mIsChanged = false;

        public FieldChangeListener(JTextComponent pField)
        {
            mField = pField;
            // Starting black matches the baseline taken on the next line, so a freshly tracked
            // field never looks edited.
            mField.setForeground(Color.BLACK);
            mStartValue = pField.getText();
            // The listener subscribes only after the baseline is captured, so no event can compare
            // against an unset value.
            mField.getDocument().addDocumentListener(this);
        }

        /**
         * Insert, remove and attribute events all go to onChange, so any kind of document update
         * triggers a fresh comparison.
         */
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            onChange(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            onChange(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            onChange(e);
        }

        private synchronized void onChange(DocumentEvent e)
        {
            // Compared by content, not by whether an edit happened: with baseline 5432, typing a 1
            // gives 54321, true and blue; deleting that 1 gives 5432 again, false and black.
            mIsChanged = !mField.getText().contentEquals(mStartValue);
            mField.setForeground(mIsChanged ? Color.BLUE : Color.BLACK);
            // Every edit notifies the dialog, which rescans all listeners to set the Save button.
            LUIBundleDialog.this.onFieldChange(mField);
        }

        /**
         * Makes the current text the new baseline and clears the mark; called for every listener
         * after the config has been written.
         */
        public void reset()
        {
            mStartValue = mField.getText();
            mIsChanged = false;
            mField.setForeground(Color.black);
        }

        /**
         * Synchronized on this listener, the same lock onChange holds while updating the flag.
         */
        public synchronized boolean isChanged()
        {
            return mIsChanged;
        }
    }

    /**
     * Устанавливает на поля формы данные из файла конфигурации.
     *
     * @param pConfigDoc
     *
     */
    private void readConfig(org.w3c.dom.Document pConfigDoc)
    {
        // Each value falls back to its default when the document is null or the path is absent; an
        // existing but empty node yields empty text, not the default. The password has no default,
        // so a missing node passes null on to setText.
        mPGHost.setText(getConfigValue(pConfigDoc, "lui/db/host", "127.0.0.1"));
        mPortNumber.setText(getConfigValue(pConfigDoc, "lui/db/port", "5432"));
        mDBName.setText(getConfigValue(pConfigDoc, "lui/db/database", "postgres"));
        mUserName.setText(getConfigValue(pConfigDoc, "lui/db/username", "lui_common"));
        mPassword.setText(getConfigValue(pConfigDoc, "lui/db/password"));
        // Set through setValue with an Integer so the shared port formatter renders it; with no
        // node the text 8088 is parsed to 8088, and the stored text must be parseable as an int.
        mWebPort.setValue(Integer.parseInt(getConfigValue(pConfigDoc, "lui/web/listen/port", "8088")));
        mSchemaName.setText(getConfigValue(pConfigDoc, "lui/db/schema", "lui"));
        // Service controls stay only when running on Windows as an exe; elsewhere the four service
        // components are taken off the settings panel.
        if (LUIBundleService.isWindows() && LUIBundleService.isExe())
        {
            String aServiceName = getConfigValue(pConfigDoc, "lui/winservice");
            // No lui/winservice node means no installed service is recorded, so the name becomes
            // editable and the button offers installation; a recorded name is shown locked and the
            // button offers removal.
            if (aServiceName == null)
            {
                mServiceName.setText("Live Universal Interface");
                mServiceName.setEnabled(true);
                mServiceButton.setText(mBundle.getString("LUIBundleDialog.mServiceButton.text"));
                mServiceButton.setToolTipText(mBundle.getString("LUIBundleDialog.mServiceButton.toolTipText"));
            }
            else
            {
                mServiceName.setText(aServiceName);
                mServiceName.setEnabled(false);
                mServiceButton.setText(mBundle.getString("LUIBundleDialog.x.Remove"));
                mServiceButton.setToolTipText(mBundle.getString("LUIBundleDialog.x.RemoveService"));
            }
        }
        else
        {
            // The components are only removed from the panel; the fields still exist and keep
            // their values.
            mSettingsPane.remove(mSvcSeparator);
            mSettingsPane.remove(mServiceName);
            mSettingsPane.remove(mServiceLabel);
            mSettingsPane.remove(mServiceButton);
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Инициализация компонентов формы">


    /**
     * Создает новый диалог с интефсейсом управления.
     *
     * @param parent
     * @param modal
     */
    public LUIBundleDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        // initComponents already handed this shared static formatter to mPortNumber and mWebPort;
        // configuring the same object afterwards still applies to both fields. The range 1 to
        // 65535 makes the formatter reject values such as 0 or 70000.
        stPortFormat.setMinimum(1);
        stPortFormat.setMaximum(65535);
        java.text.NumberFormat aNF = java.text.NumberFormat.getIntegerInstance();
        // Without grouping 8088 is shown as 8088 rather than with a locale grouping separator,
        // which keeps getText, and so the saved config and parseInt in startTomcat, free of
        // separators.
        aNF.setGroupingUsed(false);
        stPortFormat.setFormat(aNF);
        // The config is loaded before any field is tracked. Each listener takes the loaded text
        // as its baseline, so loading does not count as a change and Save stays disabled.
        readConfig(LUIBundleService.getConfigDocument());
        // mServiceName is not tracked, so editing it never marks the form changed or enables Save.
        trackChanges(mDBName);
        trackChanges(mPGHost);
        trackChanges(mPassword);
        trackChanges(mPortNumber);
        trackChanges(mUserName);
        trackChanges(mWebPort);
        trackChanges(mSchemaName);
    }
    /**
     * Status line drawn on the image panel; the check thread also uses it as its lock, so two
     * check runs cannot interleave their steps.
     */
    private final JLabel mStatusText = new JLabel();

    /**
     * Инициализация экранных компонент формы. Компоненты на основе общего конфига определятся после создания в
     * конструкторе
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="код">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        // All fields are created before any layout work; mPortNumber and mWebPort both receive the
        // static stPortFormat, so formatter settings made later in the constructor reach them.
        mTopPanel = new javax.swing.JPanel();
        mImagePanel = new ImagePanel("/background500.png");
        mSettingsPane = new javax.swing.JPanel();
        mLabelDBHost = new javax.swing.JLabel();
        mPGHost = new javax.swing.JTextField();
        mPortNumber = new javax.swing.JFormattedTextField(stPortFormat);
        mLabelUsername = new javax.swing.JLabel();
        mUserName = new javax.swing.JTextField();
        mLabelPasswd = new javax.swing.JLabel();
        mPassword = new javax.swing.JPasswordField();
        mLabelDBName = new javax.swing.JLabel();
        mLabelPort = new javax.swing.JLabel();
        mDBPanel = new javax.swing.JPanel();
        mDBName = new javax.swing.JTextField();
        mDBNameButton = new javax.swing.JButton();
        mLabelWebPort = new javax.swing.JLabel();
        mWebPort = new javax.swing.JFormattedTextField(stPortFormat);
        mWebSeparator = new javax.swing.JSeparator();
        mSvcSeparator = new javax.swing.JSeparator();
        mServiceLabel = new javax.swing.JLabel();
        mServiceName = new javax.swing.JTextField();
        mServiceButton = new javax.swing.JButton();
        mWebButtonsPane = new javax.swing.JPanel();
        mOpenWebButton = new javax.swing.JButton();
        mStartButton = new javax.swing.JButton();
        mDBButtonsPane = new javax.swing.JPanel();
        mCreateDB = new javax.swing.JButton();
        mCheck = new javax.swing.JButton();
        mLUISchema = new javax.swing.JLabel();
        mSchemaPanel = new javax.swing.JPanel();
        mSchemaName = new javax.swing.JTextField();
        mSchemaButton = new javax.swing.JButton();
        mButtonsPane = new javax.swing.JPanel();
        mRightButtonsPane = new javax.swing.JPanel();
        mButtonSave = new javax.swing.JButton();
        mButtonOK = new javax.swing.JButton();
        mLeftButtonsPane = new javax.swing.JPanel();
        mVersionInfo = new javax.swing.JLabel();

        // Closing only disposes the dialog here, but runDialog adds a windowClosing handler that
        // exits the process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The i18n bundle loaded here is kept in mBundle near the end of this method, and every
        // handler and readConfig read their texts from it.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        setTitle(bundle.getString("LUIBundleDialog.title")); // NOI18N
        setIconImage(null);
        setName("Form"); // NOI18N

        mTopPanel.setName("mTopPanel"); // NOI18N
        mTopPanel.setLayout(new javax.swing.BoxLayout(mTopPanel, javax.swing.BoxLayout.PAGE_AXIS));

        mImagePanel.setName("mImagePanel"); // NOI18N
        mImagePanel.setPreferredSize(new java.awt.Dimension(480, 150));
        mStatusText.setName("mStatusText"); // NOI18N
        mImagePanel.add(mStatusText);
        mTopPanel.add(mImagePanel);
        getContentPane().add(mTopPanel, java.awt.BorderLayout.NORTH);

        mSettingsPane.setName("mSettingsPane"); // NOI18N
        java.awt.GridBagLayout mSettingsPaneLayout = new java.awt.GridBagLayout();
        // Even columns hold content and odd ones are 5-pixel gaps; labels sit at gridx 0 and
        // fields at gridx 2, so column 1 is the gap between them.
        mSettingsPaneLayout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0};
        // Twenty-five entries give thirteen content rows at even indexes 0 to 24 with 5-pixel gaps
        // between: 0 host, 2 port, 4 user, 6 password, 8 database, 10 schema, 12 database buttons,
        // 14 separator, 16 web port, 18 web buttons, 20 separator, 22 service name, 24 service
        // button.
        mSettingsPaneLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        mSettingsPane.setLayout(mSettingsPaneLayout);

        mLabelDBHost.setText(bundle.getString("LUIBundleDialog.mLabelDBHost.text")); // NOI18N
        mLabelDBHost.setToolTipText(bundle.getString("LUIBundleDialog.mPGHost.toolTipText")); // NOI18N
        mLabelDBHost.setName("mLabelDBHost"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLabelDBHost, gridBagConstraints);

        // Texts set in this method are replaced in the constructor by readConfig, which runs
        // afterwards.
        mPGHost.setText("127.0.0.1");
        mPGHost.setToolTipText(bundle.getString("LUIBundleDialog.mPGHost.toolTipText")); // NOI18N
        mPGHost.setMinimumSize(new java.awt.Dimension(150, 20));
        mPGHost.setName("mPGHost"); // NOI18N
        mPGHost.setPreferredSize(new java.awt.Dimension(150, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mPGHost, gridBagConstraints);
        mPGHost.getAccessibleContext().setAccessibleDescription("");

        // readConfig overwrites this text with the configured port before change tracking starts.
        mPortNumber.setText("jFormattedTextField1");
        mPortNumber.setToolTipText(bundle.getString("LUIBundleDialog.mPortNumber.toolTipText")); // NOI18N
        mPortNumber.setName("mPortNumber"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mPortNumber, gridBagConstraints);

        mLabelUsername.setText(bundle.getString("LUIBundleDialog.mLabelUsername.text")); // NOI18N
        mLabelUsername.setToolTipText(bundle.getString("LUIBundleDialog.mUserName.toolTipText")); // NOI18N
        mLabelUsername.setName("mLabelUsername"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLabelUsername, gridBagConstraints);

        mUserName.setText("postgres");
        mUserName.setToolTipText(bundle.getString("LUIBundleDialog.mUserName.toolTipText")); // NOI18N
        mUserName.setName("mUserName"); // NOI18N
        // Pressing Enter in the user name field calls mUserNameActionPerformed.
        mUserName.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mUserNameActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mUserName, gridBagConstraints);

        mLabelPasswd.setText(bundle.getString("LUIBundleDialog.mLabelPasswd.text")); // NOI18N
        mLabelPasswd.setToolTipText(bundle.getString("LUIBundleDialog.mPassword.toolTipText")); // NOI18N
        mLabelPasswd.setName("mLabelPasswd"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLabelPasswd, gridBagConstraints);

        mPassword.setToolTipText(bundle.getString("LUIBundleDialog.mPassword.toolTipText")); // NOI18N
        mPassword.setName("mPassword"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mPassword, gridBagConstraints);

        mLabelDBName.setText(bundle.getString("LUIBundleDialog.mLabelDBName.text")); // NOI18N
        mLabelDBName.setToolTipText(bundle.getString("LUIBundleDialog.mDBName.toolTipText")); // NOI18N
        mLabelDBName.setName("mLabelDBName"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLabelDBName, gridBagConstraints);

        mLabelPort.setText(bundle.getString("LUIBundleDialog.mLabelPort.text")); // NOI18N
        mLabelPort.setToolTipText(bundle.getString("LUIBundleDialog.mPortNumber.toolTipText")); // NOI18N
        mLabelPort.setName("mLabelPort"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLabelPort, gridBagConstraints);

        mDBPanel.setName("mDBPanel"); // NOI18N
        mDBPanel.setLayout(new javax.swing.BoxLayout(mDBPanel, javax.swing.BoxLayout.LINE_AXIS));

        mDBName.setText("postgres");
        mDBName.setToolTipText(bundle.getString("LUIBundleDialog.mDBName.toolTipText")); // NOI18N
        mDBName.setName("mDBName"); // NOI18N
        mDBPanel.add(mDBName);

        // The button opens a list of databases from the server, see mDBNameButtonActionPerformed.
        mDBNameButton.setText("...");
        mDBNameButton.setToolTipText(bundle.getString("LUIBundleDialog.mDBName.toolTipText")); // NOI18N
        mDBNameButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        mDBNameButton.setName("mDBNameButton"); // NOI18N
        mDBNameButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mDBNameButtonActionPerformed(evt);
            }
        });
        mDBPanel.add(mDBNameButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mDBPanel, gridBagConstraints);

        mLabelWebPort.setText(bundle.getString("LUIBundleDialog.mLabelWebPort.text")); // NOI18N
        mLabelWebPort.setToolTipText(bundle.getString("LUIBundleDialog.mWebPort.toolTipText")); // NOI18N
        mLabelWebPort.setName("mLabelWebPort"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLabelWebPort, gridBagConstraints);

        mWebPort.setText("jFormattedTextField1");
        mWebPort.setToolTipText(bundle.getString("LUIBundleDialog.mWebPort.toolTipText")); // NOI18N
        mWebPort.setName("mWebPort"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mWebPort, gridBagConstraints);

        mWebSeparator.setName("mWebSeparator"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        // A width of three cells spans the label column, the gap and the field column, so the
        // separator runs across the whole form.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mWebSeparator, gridBagConstraints);

        mSvcSeparator.setName("mSvcSeparator"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mSvcSeparator, gridBagConstraints);

        mServiceLabel.setText(bundle.getString("LUIBundleDialog.mServiceLabel.text")); // NOI18N
        mServiceLabel.setToolTipText(bundle.getString("LUIBundleDialog.mServiceName.toolTipText")); // NOI18N
        mServiceLabel.setName("mServiceLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mServiceLabel, gridBagConstraints);

        // Disabled until readConfig decides: it enables the field only when no installed service
        // is recorded, and removes it on other platforms.
        mServiceName.setText("LUI Bundle Service");
        mServiceName.setToolTipText(bundle.getString("LUIBundleDialog.mServiceName.toolTipText")); // NOI18N
        mServiceName.setEnabled(false);
        mServiceName.setName("mServiceName"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mServiceName, gridBagConstraints);

        mServiceButton.setText(bundle.getString("LUIBundleDialog.mServiceButton.text")); // NOI18N
        mServiceButton.setToolTipText(bundle.getString("LUIBundleDialog.mServiceButton.toolTipText")); // NOI18N
        mServiceButton.setName("mServiceButton"); // NOI18N
        mServiceButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mServiceButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 24;
        // Anchored to the line end instead of filling, so the button keeps its natural width at
        // the right edge of the field column.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        mSettingsPane.add(mServiceButton, gridBagConstraints);

        mWebButtonsPane.setName("mWebButtonsPane"); // NOI18N
        mWebButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        mOpenWebButton.setText(bundle.getString("LUIBundleDialog.mOpenWebButton.text")); // NOI18N
        mOpenWebButton.setToolTipText(bundle.getString("LUIBundleDialog.mOpenWebButton.toolTipText")); // NOI18N
        // Stays disabled until mStartButtonActionPerformed has a running server.
        mOpenWebButton.setEnabled(false);
        mOpenWebButton.setName("mOpenWebButton"); // NOI18N
        mOpenWebButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mOpenWebButtonActionPerformed(evt);
            }
        });
        mWebButtonsPane.add(mOpenWebButton);

        mStartButton.setText(bundle.getString("LUIBundleDialog.mStartButton.text")); // NOI18N
        mStartButton.setToolTipText(bundle.getString("LUIBundleDialog.mStartButton.toolTipText")); // NOI18N
        mStartButton.setName("mStartButton"); // NOI18N
        mStartButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mStartButtonActionPerformed(evt);
            }
        });
        mWebButtonsPane.add(mStartButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.gridwidth = 3;
        // Filling both ways lets the right-aligned FlowLayout push the start and open buttons to
        // the right edge of the three-cell span.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        mSettingsPane.add(mWebButtonsPane, gridBagConstraints);

        mDBButtonsPane.setName("mDBButtonsPane"); // NOI18N
        mDBButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        mCreateDB.setText(bundle.getString("LUIBundleDialog.mCreateDB.text")); // NOI18N
        mCreateDB.setToolTipText(bundle.getString("LUIBundleDialog.mCreateDB.toolTipText")); // NOI18N
        mCreateDB.setName("mCreateDB"); // NOI18N
        mCreateDB.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mCreateDBActionPerformed(evt);
            }
        });
        mDBButtonsPane.add(mCreateDB);

        mCheck.setText(bundle.getString("LUIBundleDialog.mCheck.text")); // NOI18N
        mCheck.setToolTipText(bundle.getString("LUIBundleDialog.mCheck.toolTipText")); // NOI18N
        mCheck.setName("mCheck"); // NOI18N
        mCheck.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mCheckActionPerformed(evt);
            }
        });
        mDBButtonsPane.add(mCheck);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 3;
        // Anchored east with no fill, so the database buttons keep their size and line up at the
        // right.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        mSettingsPane.add(mDBButtonsPane, gridBagConstraints);

        mLUISchema.setText(bundle.getString("LUIBundleDialog.mLUISchema.text")); // NOI18N
        mLUISchema.setToolTipText(bundle.getString("LUIBundleDialog.mSchemaName.toolTipText")); // NOI18N
        mLUISchema.setName("mLUISchema"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mLUISchema, gridBagConstraints);

        mSchemaPanel.setName("mSchemaPanel"); // NOI18N
        mSchemaPanel.setLayout(new javax.swing.BoxLayout(mSchemaPanel, javax.swing.BoxLayout.LINE_AXIS));

        mSchemaName.setText("lui");
        mSchemaName.setToolTipText(bundle.getString("LUIBundleDialog.mSchemaName.toolTipText")); // NOI18N
        mSchemaName.setName("mSchemaName"); // NOI18N
        mSchemaPanel.add(mSchemaName);

        mSchemaButton.setText("...");
        mSchemaButton.setToolTipText(bundle.getString("LUIBundleDialog.mSchemaName.toolTipText")); // NOI18N
        mSchemaButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        mSchemaButton.setName("mSchemaButton"); // NOI18N
        mSchemaButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mSchemaButtonActionPerformed(evt);
            }
        });
        mSchemaPanel.add(mSchemaButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mSettingsPane.add(mSchemaPanel, gridBagConstraints);

        getContentPane().add(mSettingsPane, java.awt.BorderLayout.CENTER);

        mButtonsPane.setName("mButtonsPane"); // NOI18N
        mButtonsPane.setLayout(new java.awt.BorderLayout());

        mRightButtonsPane.setName("mRightButtonsPane"); // NOI18N
        mRightButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        mButtonSave.setText(bundle.getString("LUIBundleDialog.mButtonSave.text")); // NOI18N
        mButtonSave.setToolTipText(bundle.getString("LUIBundleDialog.mButtonSave.toolTipText")); // NOI18N
        // Enabled only while some tracked field differs from its baseline.
        mButtonSave.setEnabled(false);
        mButtonSave.setName("mButtonSave"); // NOI18N
        mButtonSave.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mButtonSaveActionPerformed(evt);
            }
        });
        mRightButtonsPane.add(mButtonSave);

        mButtonOK.setText(bundle.getString("LUIBundleDialog.mButtonOK.text")); // NOI18N
        mButtonOK.setToolTipText(bundle.getString("LUIBundleDialog.mButtonOK.toolTipText")); // NOI18N
        mButtonOK.setName("mButtonOK"); // NOI18N
        mButtonOK.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mButtonOKActionPerformed(evt);
            }
        });
        mRightButtonsPane.add(mButtonOK);

        mButtonsPane.add(mRightButtonsPane, java.awt.BorderLayout.EAST);

        mLeftButtonsPane.setName("mLeftButtonsPane"); // NOI18N
        mLeftButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        mButtonsPane.add(mLeftButtonsPane, java.awt.BorderLayout.WEST);

        mVersionInfo.setText("v2.0.5");
        mVersionInfo.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        // Disabled so the label renders greyed and reads as information rather than a control.
        mVersionInfo.setEnabled(false);
        mVersionInfo.setFocusable(false);
        mVersionInfo.setName("mVersionInfo"); // NOI18N

        // Assigned here so mBundle is set before the constructor calls readConfig, which reads
        // service button texts from it.
        mBundle = bundle;

        mButtonsPane.add(mVersionInfo, java.awt.BorderLayout.WEST);
        mVersionInfo.getAccessibleContext().setAccessibleName("");

        getContentPane().add(mButtonsPane, java.awt.BorderLayout.SOUTH);

        // Fixed 600 by 550 size, centred on the screen because the argument to
        // setLocationRelativeTo is null.
        setSize(new java.awt.Dimension(600, 550));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Connects with pgConnect(false), that is to the database named postgres on the given host and
     * port, so a list can be fetched even when the database field names nothing valid yet. A
     * chosen name is written to mDBName, which the change listener then marks.
     */
    private void mDBNameButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mDBNameButtonActionPerformed
    {//GEN-HEADEREND:event_mDBNameButtonActionPerformed
        Connection aConn = pgConnect(false);
        // pgConnect has already shown the connection error, so returning quietly avoids a second
        // message.
        if (aConn == null)
        {
            return;
        }
        // Template databases are filtered out, so only databases that can hold data are offered.
        try (PreparedStatement aSt = aConn.prepareStatement("SELECT datname FROM pg_database WHERE datistemplate = false"))
        {
            try (ResultSet aRs = aSt.executeQuery())
            {
                LinkedList<String> aDataBases = new LinkedList<>();
                while (aRs.next())
                {
                    aDataBases.add(aRs.getString(1));
                    System.out.printf("Database: %s\n", aRs.getString(1));
                }
                // The list dialog is modal, so setVisible blocks until it closes; a null result
                // means nothing was chosen and the field keeps its text.
                SimpleLov aLov = new SimpleLov((java.awt.Frame)getParent(), true, mBundle.getString("LUIBundleDialog.x.SelectDBLOV"), aDataBases);
                aLov.setVisible(true);
                if (aLov.getResult() != null)
                {
                    mDBName.setText(aLov.getResult());
                }
            }
        }
        catch (SQLException ex)
        {
            JOptionPane.showMessageDialog(this, mBundle.getString("LUIBundleDialog.x.SelectDBLOV.failed") + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.QueryFailed"), JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // The connection is closed whatever happened in the query; a failure while closing is
            // ignored so it cannot hide the earlier outcome.
            try
            {
                aConn.close();
            }
            catch (SQLException e)
            {
            }
        }
    }//GEN-LAST:event_mDBNameButtonActionPerformed

    /**
     * Ends the whole process, not just the dialog, without asking about unsaved field edits.
     */
    private void mButtonOKActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mButtonOKActionPerformed
    {//GEN-HEADEREND:event_mButtonOKActionPerformed
        System.exit(0);
    }//GEN-LAST:event_mButtonOKActionPerformed

    /**
     * Runs the check on a new thread so the dialog stays responsive: connect to the chosen
     * database, set the search path to the schema, confirm the schema exists, then count its six
     * metadata tables. Any failing step shows a message and stops the run.
     */
    private void mCheckActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mCheckActionPerformed
    {//GEN-HEADEREND:event_mCheckActionPerformed
        final LUIBundleDialog aDialog = this;
        Thread aCheckThread = new Thread()
        {

            @Override
            public void run()
            {
                Connection aConn = null;
                try
                {
                    // Holding mStatusText for the whole run serializes concurrent checks, and
                    // disabling the dialog keeps the fields from being edited mid-check.
                    synchronized (mStatusText)
                    {
                        aDialog.setEnabled(false);
                        mStatusText.setText(String.format("Connecting to jdbc:postgresql://%s:%s/%s", mPGHost.getText(), mPortNumber.getText(), mDBName.getText()));
                        aConn = pgConnect(true);
                        if (aConn == null)
                        {
                            // Returning here still runs the finally block, which clears the status
                            // and re-enables the dialog.
                            return;
                        }
                        mStatusText.setText("Connected. Installing LUI schema " + mSchemaName.getText());
                        // Имя схемы экранируется как идентификатор, т.к. SET не принимает параметры
                        try (CallableStatement aST = aConn.prepareCall("SET search_path TO \"" + mSchemaName.getText().replace("\"", "\"\"") + "\", pg_catalog, public"))
                        {
                            // For a schema named my"s the executed text is SET search_path TO
                            // "my""s", pg_catalog, public, so a quote in the name cannot end the
                            // identifier early.
                            aST.execute();
                        }
                        catch (SQLException ex)
                        {
                            // Error dialogs are posted with invokeLater so they are shown on the
                            // event thread; the return then lets finally close the connection.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(aDialog, mBundle.getString("LUIBundleDialog.x.QueryFailed") + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.SetSchemaFailed"), JOptionPane.ERROR_MESSAGE));
                            return;
                        }
                        boolean aSchemaExists = false;
                        try (PreparedStatement aSt = aConn.prepareStatement("SELECT schema_name FROM information_schema.schemata WHERE schema_name=?"))
                        {
                            // Bound as a parameter and compared exactly, so the name must match
                            // the catalog spelling, including case.
                            aSt.setString(1, mSchemaName.getText());
                            try (ResultSet aRs = aSt.executeQuery())
                            {
                                if (aRs.next())
                                {
                                    aSchemaExists = true;
                                }
                            }
                        }
                        catch (SQLException ex)
                        {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(aDialog, mBundle.getString("LUIBundleDialog.x.QueryFailed") + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.ShemaListFailed"), JOptionPane.ERROR_MESSAGE));
                            return;
                        }
                        if (!aSchemaExists)
                        {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(aDialog, mBundle.getString("LUIBundleDialog.x.SchemaNotFound") + " " + mSchemaName.getText(), mBundle.getString("LUIBundleDialog.x.SchemaNotFound"), JOptionPane.ERROR_MESSAGE));
                            return;
                        }
                        mStatusText.setText("Check LUI metadata tables");
                        int aCount = 0;
                        // Counts how many of the six listed metadata tables exist in the schema;
                        // tables of other names there do not affect the count.
                        try (PreparedStatement aSt = aConn.prepareStatement("SELECT count(1) FROM information_schema.tables where table_schema = ? and table_name in ('lui_t_form','lui_t_element', 'lui_t_property', 'lui_t_value', 'lui_t_config', 'lui_t_plugin')"))
                        {
                            aSt.setString(1, mSchemaName.getText());
                            try (ResultSet aRs = aSt.executeQuery())
                            {
                                if (aRs.next())
                                {
                                    aCount = aRs.getInt(1);
                                }
                            }
                        }
                        catch (SQLException ex)
                        {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(aDialog, mBundle.getString("LUIBundleDialog.x.QueryFailed") + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.TableListFailed"), JOptionPane.ERROR_MESSAGE));
                            return;
                        }
                        // Success needs all six: a schema holding five of them gives a count of 5
                        // and the corrupted-schema message.
                        if (aCount != 6)
                        {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(aDialog, mBundle.getString("LUIBundleDialog.x.SchemaCorrupted"), mBundle.getString("LUIBundleDialog.x.TestResult"), JOptionPane.ERROR_MESSAGE));
                            return;
                        }
                        mStatusText.setText("Test success");
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(aDialog, mBundle.getString("LUIBundleDialog.x.TestSuccess"), mBundle.getString("LUIBundleDialog.x.TestResult"), JOptionPane.INFORMATION_MESSAGE));
                    }
                }
                finally
                {
                    // Runs on every exit path, including the early returns; close failures are
                    // ignored so the dialog is still re-enabled below.
                    if (aConn != null)
                    {
                        try
                        {
                            aConn.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // The lock was released when the main block ended and is taken again here so
                    // the reset cannot overlap another run's steps.
                    synchronized (mStatusText)
                    {
                        mStatusText.setText("");
                        aDialog.setEnabled(true);
                    }
                }
            }
        };
        // start returns at once, so this handler ends while the check goes on in the background.
        aCheckThread.start();
    }//GEN-LAST:event_mCheckActionPerformed

    /**
     * Использует {@link LUIBundleService#getConfigDocument() } для записи в нее значение поелй формы
     *
     * @throws java.lang.Exception
     */
    private void saveConfiguration() throws Exception
    {
        // Values are written into the shared document returned by getConfigDocument, and
        // createNode adds any element missing on the path.
        Document aDoc = LUIBundleService.getConfigDocument();
        createNode(aDoc, "lui/db/host", mPGHost.getText());
        // With grouping off in the port formatter, the stored text is plain digits such as 5432.
        createNode(aDoc, "lui/db/port", mPortNumber.getText());
        createNode(aDoc, "lui/db/database", mDBName.getText());
        createNode(aDoc, "lui/db/username", mUserName.getText());
        // getPassword returns a char array, turned into a String to become the element text.
        createNode(aDoc, "lui/db/password", new String(mPassword.getPassword()));
        createNode(aDoc, "lui/db/schema", mSchemaName.getText());
        createNode(aDoc, "lui/web/listen/port", mWebPort.getText());
        // Save is disabled and the field baselines are reset only after saveConfig returns, so a
        // failed write leaves the fields marked blue and Save enabled for another try.
        LUIBundleService.saveConfig();
        mButtonSave.setEnabled(false);
        // Every listener takes the saved text as its new baseline and turns black, so the form
        // reads as unchanged.
        mChangeListeners.forEach(l -> l.reset());
    }

    /**
     * On failure the error shows the exception class and message; field baselines and the Save
     * button stay as they were, so the user can retry.
     */
    private void mButtonSaveActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mButtonSaveActionPerformed
    {//GEN-HEADEREND:event_mButtonSaveActionPerformed
        try
        {
            saveConfiguration();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, String.format("%s: %s %s", mBundle.getString("LUIBundleDialog.x.FailedToSave"), ex.getClass().getCanonicalName(), ex.getMessage()), mBundle.getString("LUIBundleDialog.x.Error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_mButtonSaveActionPerformed

    /**
     * Toggles the web server: with no server it starts one, otherwise it stops the current one.
     * The whole toggle holds the dialog's lock and keeps the button disabled until the outcome is
     * known.
     */
    private void mStartButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mStartButtonActionPerformed
    {//GEN-HEADEREND:event_mStartButtonActionPerformed
        synchronized(this){
         mStartButton.setEnabled(false);
        if (mServer == null)
        {
            // startTomcat sets mServer only when the server starts, so the label key follows from
            // the outcome: a failed database connection leaves mServer null and selects
            // LUIBundleDialog.x.Start, a success selects LUIBundleDialog.x.Stop.
            startTomcat();
            mStartButton.setText(mBundle.getString("LUIBundleDialog.x." + (mServer == null ? "Start" : "Stop")));
            mStartButton.setEnabled(true);
        }
        else
        {
            try
            {
                // A failure while stopping is reported, but mServer is still cleared below, so the
                // button goes back to Start either way.
                mServer.destroyServer();
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this, ex.getClass().getCanonicalName() + "\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.FailedToStopWebServer"), JOptionPane.ERROR_MESSAGE);
            }
            mServer = null;
            mStartButton.setText(mBundle.getString("LUIBundleDialog.x.Start"));
            mStartButton.setEnabled(true);
        }
        // Opening the browser is offered only while a server handle is held.
        mOpenWebButton.setEnabled(mServer != null);
        }
    }//GEN-LAST:event_mStartButtonActionPerformed

    /**
     * Checks the database with pgConnect(true) before starting; besides testing, that call sets
     * mDbURL to the host, port and database URL that the pool below receives, so it must stay
     * first. Without it mDbURL could still hold the postgres URL from an earlier pgConnect(false).
     */
    private void startTomcat()
    {
        try
        {
            Connection aConn = pgConnect(true);
            if (aConn == null)
            {
                return;
            }
            // The test connection is closed at once; the server gets its own pool.
            aConn.close();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getClass().getCanonicalName() + "\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.FailedConnectDB"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Cleared before the attempt so any failure in runTomcat leaves mServer null and the start
        // handler shows Start again.
        mServer = null;
        try
        {
            // The web port comes from the field text, for example 8088; the pool is built from
            // mDbURL, the user name, password and schema fields, with the remaining literal
            // arguments passed as written.
            mServer = LUIBundleService.runTomcat(Integer.parseInt(mWebPort.getText()), new LuiDbConnectPool(mDbURL, mUserName.getText(), new String(mPassword.getPassword()), mSchemaName.getText(), true, false, "LUI MetaData Access"));
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getClass().getCanonicalName() + "\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.FailedToStartServer"), JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * An editable service name means no service is recorded, so the button installs one; a locked
     * name means the button removes the recorded service.
     */
    private void mServiceButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mServiceButtonActionPerformed
    {//GEN-HEADEREND:event_mServiceButtonActionPerformed
        if (mServiceName.isEnabled())
        {
            // Unsaved edits are offered for saving first; only YES saves, while NO or CANCEL goes
            // on to installation with the config as it is. A failed save stops the installation.
            if (isFieldsChanged())
            {
                int aConfirm = JOptionPane.showConfirmDialog(this, mBundle.getString("LUIBundleDialog.x.QSaveSettings"));
                if (aConfirm == JOptionPane.YES_OPTION)
                {
                    try
                    {
                        saveConfiguration();
                    }
                    catch (Exception ex)
                    {
                        JOptionPane.showMessageDialog(this, mBundle.getString("LUIBundleDialog.x.FailedToSaveSettings") + ":\n" + ex.getClass().getCanonicalName() + "\n" + ex.getMessage() + "\n\n" + mBundle.getString("LUIBundleDialog.x.ServiceCancelled"), mBundle.getString("LUIBundleDialog.x.FailedToSaveSettings"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
            // The install dialog is modal and starts from the current name; a null installed name
            // means nothing was installed and the form stays as it is.
            LUICreateServiceDialog aDialog = new LUICreateServiceDialog((JFrame)getParent(), true, mServiceName.getText());
            aDialog.setVisible(true);
            String aResult = aDialog.getInstalledServiceName();
            if (aResult != null)
            {
                // Storing the installed name under lui/winservice is what makes readConfig lock
                // the name and show "Remove" on the next start. A failed write is reported, and
                // the form shows "Remove" all the same, since the service is installed.
                createNode(LUIBundleService.getConfigDocument(), "lui/winservice", aResult);
                try
                {
                    LUIBundleService.saveConfig();
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this, String.format("%s: %s %s", mBundle.getString("LUIBundleDialog.x.FailedToSave"), e.getClass().getCanonicalName(), e.getMessage()), mBundle.getString("LUIBundleDialog.x.Error"), JOptionPane.ERROR_MESSAGE);
                }
                mServiceName.setText(aResult);
                mServiceName.setEnabled(false);
                mServiceButton.setText(mBundle.getString("LUIBundleDialog.x.Remove"));
                mServiceButton.setToolTipText(mBundle.getString("LUIBundleDialog.x.RemoveService"));
            }
        }
        else
        {
            // Removal asks for confirmation; any answer other than YES leaves the service and form
            // untouched.
            int aConfirm = JOptionPane.showConfirmDialog(this, "Вы действительно хотите удалить службу Windows '" + mServiceName.getText() + "'");
            if (aConfirm == JOptionPane.YES_OPTION)
            {
                try
                {
                    // Only after deleteService returns is the name unlocked and the lui/winservice
                    // node dropped; a failed config write at that point is ignored.
                    LUIBundleService.deleteService(mServiceName.getText());
                    mServiceName.setEnabled(true);
                    mServiceButton.setText(mBundle.getString("LUIBundleDialog.mServiceButton.text"));
                    mServiceButton.setToolTipText(mBundle.getString("LUIBundleDialog.mServiceButton.toolTipText"));
                    removeNode(LUIBundleService.getConfigDocument(), "lui/winservice");
                    try
                    {
                        LUIBundleService.saveConfig();
                    }
                    catch (Exception e)
                    {
                    }
                }
                catch (Throwable ex)
                {
                    // Errors are told apart by their message prefix: a service manager that cannot
                    // be opened leaves the form as it is, while a service that cannot be opened is
                    // treated as already gone, so the name is unlocked and the node removed. Any
                    // other error is only reported.
                    if (ex.getMessage().startsWith("Can not open service control manager:"))
                    {
                        JOptionPane.showMessageDialog(this, mBundle.getString("LUIBundleDialog.x.FailedToOpenSM") + "\n\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.FailedToRemoveService"), JOptionPane.ERROR_MESSAGE);
                    }
                    else if (ex.getMessage().startsWith("Can not open service:"))
                    {
                        JOptionPane.showMessageDialog(this, mBundle.getString("LUIBundleDialog.x.ServiceNotFound") + "\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.FailedToRemoveService"), JOptionPane.ERROR_MESSAGE);
                        mServiceName.setEnabled(true);
                        mServiceButton.setText(mBundle.getString("LUIBundleDialog.mServiceButton.text"));
                        mServiceButton.setToolTipText(mBundle.getString("LUIBundleDialog.mServiceButton.toolTipText"));
                        removeNode(LUIBundleService.getConfigDocument(), "lui/winservice");
                        try
                        {
                            LUIBundleService.saveConfig();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(this, ex.getClass().getCanonicalName() + "\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.ServiceRemoveFailure"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }//GEN-LAST:event_mServiceButtonActionPerformed

    private void mOpenWebButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mOpenWebButtonActionPerformed
    {//GEN-HEADEREND:event_mOpenWebButtonActionPerformed
        try
        {
            Desktop.getDesktop().browse(new URI("http://localhost:" + mWebPort.getText() + "/"));
        }
        catch (URISyntaxException | IOException ex)
        {
            JOptionPane.showMessageDialog(this, ex.getClass().getCanonicalName() + "\n" + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.FailedToStartBrowser"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_mOpenWebButtonActionPerformed

    /**
     * The wizard receives this dialog so it can hand back the new connection values through
     * learnCreatedDatabase.
     */
    private void mCreateDBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mCreateDBActionPerformed
    {//GEN-HEADEREND:event_mCreateDBActionPerformed
        LUICreateMaster aMaster = new LUICreateMaster((JFrame)getParent(), true, this);
        aMaster.setVisible(true);
    }//GEN-LAST:event_mCreateDBActionPerformed

    /**
     * Unlike the database list, this connects with pgConnect(true) to the database named in the
     * form, because schemas belong to a single database. System schemas are left out and the rest
     * are offered sorted by name.
     */
    private void mSchemaButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mSchemaButtonActionPerformed
    {//GEN-HEADEREND:event_mSchemaButtonActionPerformed
        Connection aConn = pgConnect(true);
        if (aConn == null)
        {
            return;
        }
        try
        {
            // In LIKE the underscore matches any one character, so pg_% leaves out pg_toast and
            // also a schema named pgdata.
            String aStatement
                    = "SELECT \tschema_name \n"
                    + "  FROM \tinformation_schema.schemata s \n"
                    + " WHERE   schema_name NOT IN ('information_schema', 'public', 'pg_catalog' )\n"
                    + "         AND schema_name NOT LIKE 'pg_%'\n"
                    + "  ORDER  BY schema_name";
            try (PreparedStatement aSt = aConn.prepareStatement(aStatement))
            {
                try (ResultSet aRs = aSt.executeQuery())
                {
                    LinkedList<String> aSchemas = new LinkedList<>();
                    while (aRs.next())
                    {
                        aSchemas.add(aRs.getString(1));
                    }
                    SimpleLov aLov = new SimpleLov((java.awt.Frame)getParent(), true, mBundle.getString("LUIBundleDialog.x.ChooseSchemaLOV"), aSchemas);
                    aLov.setVisible(true);
                    if (aLov.getResult() != null)
                    {
                        mSchemaName.setText(aLov.getResult());
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            JOptionPane.showMessageDialog(this, mBundle.getString("LUIBundleDialog.x.FailedToGetSchemasList") + ": " + ex.getMessage(), mBundle.getString("LUIBundleDialog.x.QueryFailed"), JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            try
            {
                // Closed in finally so the connection is released whether the list was shown or
                // the query failed.
                aConn.close();
            }
            catch (SQLException e)
            {
            }
        }
    }//GEN-LAST:event_mSchemaButtonActionPerformed

    private void mUserNameActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mUserNameActionPerformed
    {//GEN-HEADEREND:event_mUserNameActionPerformed
    }//GEN-LAST:event_mUserNameActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void runDialog(String args[])
    {
        try
        {
            // Picks the look and feel named Windows when it is installed; otherwise the default
            // stays. Any failure is logged at SEVERE and the dialog still opens.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
            {
                if ("Windows".equals(info.getName()))
                {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            java.util.logging.Logger.getLogger(LUIBundleDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(LUIBundleDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(LUIBundleDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(LUIBundleDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        JFrame aFrame = new JFrame("LUI Bundle");
        // The undecorated frame is the dialog's owner and carries the icon; handlers cast
        // getParent() to Frame and JFrame, which holds because this owner is a JFrame.
        aFrame.setUndecorated(true);
        aFrame.setVisible(true);
        aFrame.setLocationRelativeTo(null);
        aFrame.setIconImage(ru.vellabex.tlc.lui.bundle.ResourceReader.getImageResource("/LeaveIcon.png"));

        LUIBundleDialog dialog = new LUIBundleDialog(aFrame, true);
        // Closing the dialog window ends the process, in addition to its own dispose-on-close
        // setting.
        dialog.addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e)
            {
                System.exit(0);
            }
        });
        // The dialog is modal, so this call blocks until it is hidden; the owner frame is then
        // disposed.
        dialog.setVisible(true);
        if (!dialog.isVisible())
        {
            aFrame.dispose();
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel mWebButtonsPane;
    private javax.swing.JPanel mDBButtonsPane;
    private javax.swing.JSeparator mWebSeparator;
    private javax.swing.JButton mButtonOK;
    private javax.swing.JButton mButtonSave;
    private javax.swing.JPanel mButtonsPane;
    private javax.swing.JButton mCheck;
    private javax.swing.JButton mCreateDB;
    private javax.swing.JTextField mDBName;
    private javax.swing.JButton mDBNameButton;
    private javax.swing.JPanel mDBPanel;
    private javax.swing.JPanel mImagePanel;
    private javax.swing.JLabel mLUISchema;
    private javax.swing.JLabel mLabelDBHost;
    private javax.swing.JLabel mLabelDBName;
    private javax.swing.JLabel mLabelPasswd;
    private javax.swing.JLabel mLabelPort;
    private javax.swing.JLabel mLabelUsername;
    private javax.swing.JLabel mLabelWebPort;
    private javax.swing.JPanel mLeftButtonsPane;
    private javax.swing.JButton mOpenWebButton;
    private javax.swing.JTextField mPGHost;
    private javax.swing.JPasswordField mPassword;
    private javax.swing.JFormattedTextField mPortNumber;
    private javax.swing.JPanel mRightButtonsPane;
    private javax.swing.JButton mSchemaButton;
    private javax.swing.JTextField mSchemaName;
    private javax.swing.JPanel mSchemaPanel;
    private javax.swing.JButton mServiceButton;
    private javax.swing.JLabel mServiceLabel;
    private javax.swing.JTextField mServiceName;
    private javax.swing.JPanel mSettingsPane;
    private javax.swing.JButton mStartButton;
    private javax.swing.JSeparator mSvcSeparator;
    private javax.swing.JPanel mTopPanel;
    private javax.swing.JTextField mUserName;
    private javax.swing.JLabel mVersionInfo;
    private javax.swing.JFormattedTextField mWebPort;
    // End of variables declaration//GEN-END:variables
    // <editor-fold defaultstate="collapsed" desc="Методы работы с XML файлом">

    /**
     * Удаляет узел конфигурационого дерева, указаный в качестве параметра путем, разделенным слешами.
     *
     * @param pConfigDoc
     * @param pDocPath
     */
    public static void removeNode(Document pConfigDoc, String pDocPath)
    {
        // A path that matches nothing leaves the document unchanged.
        Node aNode = getNode(pConfigDoc, pDocPath);
        if (aNode != null && aNode.getParentNode() != null)
        {
            aNode.getParentNode().removeChild(aNode);
        }
    }

    /**
     * Ищет узел конфигурационного документа по пути.
     *
     * @param pConfigDoc Документ конфигурации.
     * @param pDocPath Путь к узлу последовательно разеленный слэшами.
     *
     * @return Объект типа org.w3c.dom.Node. Имеет значение, отличное от null если элемент с таким путем существует в
     * документе.
     */
    public static Node getNode(Document pConfigDoc, String pDocPath)
    {
        if (pConfigDoc == null)
        {
            return null;
        }
        if (pDocPath == null)
        {
            return null;
        }
        // For lui/db/port the root element must be named lui, then the walk goes to its child db
        // and that child's child port. A leading slash gives an empty first segment that cannot
        // match the root, so /lui/db returns null; a trailing slash is dropped by split, so
        // lui/db/ works like lui/db.
        String[] aPath = pDocPath.split("/");
        LinkedList<String> aPathStep = new LinkedList<>(Arrays.asList(aPath));
        Node aCurrent = pConfigDoc.getDocumentElement();
        if (aCurrent == null)
        {
            return null;
        }
        if (aCurrent.getNodeName() == null)
        {
            return null;
        }
        String aCurStep = aPathStep.pollFirst();
        // The first segment names the root itself, so the path lui returns the root element.
        if (!aCurrent.getNodeName().contentEquals(aCurStep))
        {
            return null;
        } // корень словил
        while ((aCurStep = aPathStep.pollFirst()) != null)
        {
            Node aChild = aCurrent.getFirstChild();
            // Takes the first child in document order whose name matches; later siblings with the
            // same name are never reached. Text nodes carry the name #text and so do not match an
            // element segment.
            while (aChild != null && !(aCurStep.contentEquals(aChild.getNodeName())))
            {
                aChild = aChild.getNextSibling();
            }
            // A missing step ends the search with null rather than creating anything, unlike
            // createNode.
            if (aChild == null)
            {
                return null;
            }
            aCurrent = aChild;
        }
        return aCurrent;
    }

    /**
     * Устанавливает значение элемента pDocPath в pConfigDoc, создавая недостающие элементы пути.
     *
     * @param pConfigDoc XML-документ конфигурации
     * @param pDocPath путь по меткам XML-дерева, разделенным слэшами. Следует учесть что первый элемент должен совпадать
     * с корневым элементом документа.
     * @param pValue Значение элемента
     */
    public static void createNode(Document pConfigDoc, String pDocPath, String pValue)
    {
        // Walks the path exactly as getNode does, but appends a new element for each missing step.
        // For lui/winservice on a root holding only db, a winservice element is added after db and
        // its text set.
        String[] aPath = pDocPath.split("/");
        LinkedList<String> aPathStep = new LinkedList<>(Arrays.asList(aPath));
        Node aCurrent = pConfigDoc.getDocumentElement();
        String aCurStep = aPathStep.pollFirst();
        // Unlike getNode, a root whose name differs from the first segment is an error, not a null
        // result.
        if (!aCurrent.getNodeName().contentEquals(aCurStep))
        {
            throw new RuntimeException("Unexpected root element in XML config");
        } // корень словил
        while ((aCurStep = aPathStep.pollFirst()) != null)
        {
            Node aChild = aCurrent.getFirstChild();
            while (aChild != null && !(aCurStep.contentEquals(aChild.getNodeName())))
            {
                aChild = aChild.getNextSibling();
            }
            if (aChild == null)
            {
                aChild = pConfigDoc.createElement(aCurStep);
                aCurrent.appendChild(aChild);
            }
            aCurrent = aChild;
        }
        // setTextContent replaces all children of the final element with one text node, so
        // repeated saves overwrite the value rather than adding to it.
        aCurrent.setTextContent(pValue);
    }

    /**
     * Returns the default when the document, the path or the node is missing; a node that exists
     * returns its text content even when empty, so an empty port element yields an empty string,
     * not the default.
     */
    public static String getConfigValue(Document pConfigDoc, String pDocPath, String pDefault)
    {
        if (pConfigDoc == null)
        {
            return pDefault;
        }
        if (pDocPath == null)
        {
            return pDefault;
        }
        Node aNode = getNode(pConfigDoc, pDocPath);
        if (aNode == null)
        {
            return pDefault;
        }
        return aNode.getTextContent();
    }

    /**
     * Passes null as the default, so callers such as readConfig treat null as not configured, as
     * with lui/winservice.
     */
    public static String getConfigValue(Document pConfigDoc, String pDocPath)
    {
        return getConfigValue(pConfigDoc, pDocPath, null);
    }
    //</editor-fold>
    private Connection pgConnect(boolean pWithDB)
    {
        if (pWithDB)
        {
            mDbURL = String.format("jdbc:postgresql://%s:%s/%s", mPGHost.getText(), mPortNumber.getText(), mDBName.getText());
        }
        else
        {
            mDbURL = String.format("jdbc:postgresql://%s:%s/postgres", mPGHost.getText(), mPortNumber.getText());
        }
        Connection aConn = null;
        try
        {
            // DriverManager selects the driver from the jdbc:postgresql prefix, and the
            // credentials come straight from the form fields.
            aConn = DriverManager.getConnection(mDbURL, mUserName.getText(), new String(mPassword.getPassword()));
        }
        catch (SQLException ex)
        {
            // On failure the error is shown here and null is returned, so callers only check for
            // null and stop without a message of their own.
            JOptionPane.showMessageDialog(this, String.format("Не удалось соединиться с базой данныз %s.\nОшибка: %s", mDbURL, ex.getMessage()), mBundle.getString("LUIBundleDialog.x.DBConnectFailure"), JOptionPane.ERROR_MESSAGE);
        }
        return aConn;
    }
    /**
     * Set near the end of initComponents; until then any use would find it null.
     */
    protected ResourceBundle mBundle = null;

    /**
     * After successful database creation
     *
     * @param pMaster
     */
    protected void learnCreatedDatabase(LUICreateMaster pMaster)
    {
        // Copies the wizard's values into the tracked fields, so each value that differs from its
        // baseline turns blue and enables Save; nothing reaches the config until Save is pressed,
        // and the web port is left as it is.
        mPGHost.setText(pMaster.getPGServer());
        mPortNumber.setText(pMaster.getPGPort());
        mUserName.setText(pMaster.getCommonUser());
        mPassword.setText(pMaster.getCommonPasswd());
        mDBName.setText(pMaster.getPGDatabase());
        mSchemaName.setText(pMaster.getSchemaName());
    }
}
