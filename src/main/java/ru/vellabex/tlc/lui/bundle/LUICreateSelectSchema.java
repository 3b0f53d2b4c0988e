/*
 * A wizard step panel where the user either picks an existing database schema owned by the owner
 * user or types a name for a new one. The constructor builds the widgets, groups the two radio
 * buttons and wires list selection and text edits to onChange, which enables Next only when the
 * chosen mode has input. stepActivate fills a reused list model from a parameterized catalog
 * query. onButtonNext then grants privileges on the picked schema or creates the typed one. It
 * records the name on the parent and returns the next step, or returns null when the SQL fails.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 
 - LUI metadata schema:
 ( [ Create_New  [_lui_________]  ] 
 | Use_Existing  ( ...............^ ) 
 )
 */
public class LUICreateSelectSchema extends MasterStep {
	/**
	 * Null until initComponents reaches its last statement, so nothing may read it during widget
	 * construction.
	 */
	protected ResourceBundle mBundle = null;

	/**
	 * Static, so it is shared by every instance and is overwritten with the same bundle value each
	 * time a panel is built.
	 */
	private static String TT_SCHEMA;

	/**
	 * Creates LUICreateSelectSchema
	 *
	 * @param pParent
	 *            Parent
	 * @param pPrevStep
	 *            Previous step
	 */
	public LUICreateSelectSchema(LUICreateMaster pParent, MasterStep pPrevStep) {
		super(pParent, pPrevStep);
		initComponents();

		// Makes the two radios mutually exclusive; since initComponents preselects mRadioNew,
		// new-schema mode is the default.
		ButtonGroup aBG = new ButtonGroup();
		aBG.add(mRadioExist);
		aBG.add(mRadioNew);

		// Registered after initComponents, so the initial setText("lui") on the field does not
		// call onChange before the step is active.
		mSchemaList.addListSelectionListener(e -> onChange());
		mSchema.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { onChange(); }
			public void removeUpdate(DocumentEvent e) { onChange(); }
			public void changedUpdate(DocumentEvent e) { onChange(); }
		});
	}

	// -----------------------------------------------------------
	private void initComponents() {
		mRadioExist = new JRadioButton();
		mRadioNew = new JRadioButton();
		mSchemaListScroll = new JScrollPane();
		mSchemaList = new JList<>();
		mLabelSchema = new JLabel();
		mSchema = new JTextField();

		GridBagLayout layout = new GridBagLayout();
		// Content sits in the even columns and rows (0, 2, 4, 6); the odd entries are fixed
		// 5-pixel column gaps and 10-pixel row gaps between them.
		layout.columnWidths = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		layout.rowHeights = new int[] { 0, 10, 0, 10, 0, 10, 0 };
		setLayout(layout);

		// ---- ResourceBundle ----
		ResourceBundle bundle = ResourceBundle.getBundle("i18n");
		// Read before the list, label and field below take it as their tooltip.
		TT_SCHEMA = bundle.getString("LUICreateSelectSchema.x.DatabaseSchemaToLUIMetadata");

		// ---- mRadioExist ----
		mRadioExist.setText(bundle.getString("LUICreateSelectSchema.mRadioExist.text"));
		mRadioExist.setToolTipText(bundle.getString("LUICreateSelectSchema.mRadioExist.toolTipText"));
		mRadioExist.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				LUICreateSelectSchema.this.onRadioExist(evt);

			}
		});

		GridBagConstraints gridBagConstraints;
		// ---- mRadioExist ----
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Spanning three columns covers label column 0, the gap, and field column 2.
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		add(mRadioExist, gridBagConstraints);

		// ---- mRadioNew ----
		mRadioNew.setSelected(true);
		mRadioNew.setText(bundle.getString("LUICreateSelectSchema.mRadioNew.text"));
		mRadioNew.setToolTipText(bundle.getString("LUICreateSelectSchema.mRadioNew.toolTipText"));
		mRadioNew.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				LUICreateSelectSchema.this.onRadioNew(evt);

			}
		});

		// ---- mRadioNew ----
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// Row 4 places this radio below the list at row 2, with the label and field at row 6.
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		add(mRadioNew, gridBagConstraints);

		// ======== mSchemaListScroll ========

		mSchemaListScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Minimum, maximum and preferred sizes are all 254 by 100, so GridBagLayout keeps the area
		// fixed; the 250-pixel cell width fits inside it.
		mSchemaListScroll.setMaximumSize(new Dimension(254, 100));
		mSchemaListScroll.setMinimumSize(new Dimension(254, 100));
		mSchemaListScroll.setPreferredSize(new Dimension(254, 100));

		// ---- mSchemaList ----
		mSchemaList.setModel(new AbstractListModel<String>() {
			// stepActivate replaces this model with mSchemaListModel, so these entries are only
			// shown until then.
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };

			@Override
			public int getSize() {
				return strings.length;
			}

			@Override
			public String getElementAt(int i) {
				return strings[i];
			}
		});
		mSchemaList.setToolTipText(TT_SCHEMA);
		mSchemaList.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		mSchemaList.setFixedCellWidth(250);
		mSchemaListScroll.setViewportView(mSchemaList);

		// ---- mSchemaListScroll ----
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		add(mSchemaListScroll, gridBagConstraints);

		// ---- mLabelSchema ----
		mLabelSchema.setHorizontalAlignment(SwingConstants.RIGHT);
		mLabelSchema.setText(bundle.getString("LUICreateSelectSchema.mLabelSchema.text"));
		mLabelSchema.setToolTipText(TT_SCHEMA);

		// ---- mLabelSchema ----
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		add(mLabelSchema, gridBagConstraints);

		// ---- mSchema ----
		mSchema.setText("lui");
		mSchema.setToolTipText(TT_SCHEMA);
		mSchema.setPreferredSize(new Dimension(120, 20));

		// ---- mSchema ----
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		add(mSchema, gridBagConstraints);
		// stepActivate and onButtonNext read mBundle.
		mBundle = bundle;
	}

	/**
	 * getSelectedIndex returns -1 when nothing is selected, so existing mode needs a selection;
	 * new mode only needs non-empty text, so "  " enables Next.
	 */
	private void onChange() {
		if (mRadioExist.isSelected())
			mParent.mButtonNext.setEnabled(mSchemaList.getSelectedIndex() >= 0);
		else
			mParent.mButtonNext.setEnabled(!mSchema.getText().isEmpty());
	}

	/**
	 * Only the input that matches the chosen mode accepts user input.
	 */
	private void switchToExist(boolean pExist) {
		mSchemaList.setEnabled(pExist);
		mSchema.setEnabled(!pExist);
	}

	/**
	 * The inputs are switched first and Next is recomputed afterwards, so the button reflects the
	 * new mode.
	 */
	private void onRadioExist(ActionEvent evt) {
		switchToExist(true);
		onChange();
	}

	private void onRadioNew(ActionEvent evt) {
		switchToExist(false);
		onChange();
	}

	// From MasterStep==================
	private final DefaultListModel<String> mSchemaListModel = new DefaultListModel<>();

	/**
	 * Lists schemas owned by the bound user, leaving out information_schema, public, pg_catalog
	 * and names matching 'pg_%'; the single parameter is the owner user.
	 */
	private static final String SCHEMA_QUERY = "SELECT \tschema_name \n" + //
			"  FROM \tinformation_schema.schemata s \n"
			+ " WHERE   schema_name NOT IN ('information_schema', 'public', 'pg_catalog' )\n"
			+ "         AND schema_name NOT LIKE 'pg_%'\n" + //
			"\t\tAND schema_owner = ?";

	private JLabel mLabelSchema;
	private JRadioButton mRadioExist;
	private JRadioButton mRadioNew;
	private JTextField mSchema;
	private JScrollPane mSchemaListScroll;
	private JList<String> mSchemaList;

	@Override
	public void stepActivate() {
		mParent.mButtonBack.setEnabled(true);

		// .. silly Swing
		mSchemaListModel.removeAllElements();
		// Clearing first keeps a repeated activation from listing each schema twice.
		mSchemaList.setModel(mSchemaListModel);

		mParent.setDescription(mBundle.getString("LUICreateSelectSchema.x.Prompt"));
		// Both resources close on exit. On SQLException the dialog shows the query and the driver
		// message, and the list keeps any rows added before the failure.
		try (PreparedStatement aST = mParent.getOwnerConn().prepareStatement(SCHEMA_QUERY)) {
			aST.setString(1, mParent.getOwnerUser());
			try (ResultSet aRS = aST.executeQuery()) {
				while (aRS.next())
					mSchemaListModel.addElement(aRS.getString(1));
			}
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, //
					mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + //
							": " + SCHEMA_QUERY + //
							"\n" + mBundle.getString("LUICreateSchemaObjects.x.Error") + ": " + ex.getMessage(),
					mBundle.getString("LUIBundleDialog.x.ShemaListFailed"), JOptionPane.ERROR_MESSAGE);
		}

		// Re-syncs the enabled states after the reload, which drops any previous selection; in
		// existing mode Next therefore stays disabled until a row is picked.
		switchToExist(mRadioExist.isSelected());
		onChange();
	}

	@Override
	public void stepDeactivate() {
	}

	@Override
	public MasterStep onButtonNext() {
		// Cleared first, so a failed statement below leaves the parent without a schema name.
		mParent.setSchemaName(null);

		if (mRadioExist.isSelected()) {
			String aSchemaName = mSchemaList.getSelectedValue();
			// Starts as the bare name, so if quoting throws, the dialog shows the name rather than
			// a partly built statement.
			String aStatement = aSchemaName;
			try {
				// For example, schema Sales and owner bob give GRANT ALL PRIVILEGES ON SCHEMA
				// "Sales" TO "bob" WITH GRANT OPTION.
				aStatement = "GRANT ALL PRIVILEGES ON SCHEMA " + quoteIdentifier(aSchemaName) + //
						" TO " + quoteIdentifier(mParent.getOwnerUser()) + " WITH GRANT OPTION";
				mParent.runOwnerSQL(aStatement);
			} catch (SQLException ex) {
				JOptionPane.showMessageDialog(this, //
						mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + ": " + //
								aStatement + "\n" + //
								mBundle.getString("LUICreateSchemaObjects.x.Error") + ": " + //
								ex.getMessage(), //
						mBundle.getString("LUICreateSelectDB.x.FailedGrantPrivileges"), JOptionPane.ERROR_MESSAGE);
				// After the error dialog, the log is shown and null is returned instead of a next
				// step.
				mParent.showLog();
				return null;
			}
			mParent.setSchemaName(aSchemaName);
		} else { // NEW
			String aSchemaName = mSchema.getText();
			String aStatement = aSchemaName;
			try {
				// With the default text and owner bob this runs CREATE SCHEMA "lui" AUTHORIZATION
				// "bob".
				aStatement = "CREATE SCHEMA " + quoteIdentifier(aSchemaName) + " AUTHORIZATION "
						+ quoteIdentifier(mParent.getOwnerUser());
				mParent.runOwnerSQL(aStatement);
			} catch (SQLException ex) {
				JOptionPane.showMessageDialog(this, //
						mBundle.getString("LUICreateSchemaObjects.x.SQLStatement") + ": " + //
								aStatement + "\n" + //
								mBundle.getString("LUICreateSchemaObjects.x.Error") + ": " + //
								ex.getMessage(), //
						mBundle.getString("LUICreateSelectSchema.x.SchemaCreationFailure"), JOptionPane.ERROR_MESSAGE);
				mParent.showLog();
				return null;
			}
			mParent.setSchemaName(aSchemaName);
		}

		// The schema name is already set on the parent, and this step is passed as the previous
		// step.
		return new LUICreateSchemaObjects(mParent, this);
	}

	/**
	 * Quoting is done by the driver through a short-lived Statement on the owner connection.
	 * Connection errors surface as SQLException, which both callers report with a dialog.
	 */
	private String quoteIdentifier(String pName) throws SQLException {
		try (Statement aST = mParent.getOwnerConn().createStatement()) {
			// Every name is wrapped in double quotes, with embedded quotes doubled, so its case is
			// kept; for example, my "x" becomes "my ""x""".
			return aST.enquoteIdentifier(pName, true);
		}
	}
}
