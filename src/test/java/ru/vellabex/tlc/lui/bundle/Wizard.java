package ru.vellabex.tlc.lui.bundle;

import static ru.vellabex.tlc.lui.bundle.Gui.field;
import static ru.vellabex.tlc.lui.bundle.Gui.onEdt;
import static ru.vellabex.tlc.lui.bundle.Gui.setText;

import java.io.IOException;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JList;

/**
 * Walks the create-database wizard that the control panel's Create button opens.
 */
final class Wizard {

    final LUICreateMaster mMaster;

    private Wizard(LUICreateMaster pMaster) {
        mMaster = pMaster;
    }

    static Wizard open(LUIBundleDialog pPanel) {
        Gui.click(pPanel, "mCreateDB");
        return new Wizard((LUICreateMaster) Gui.await(w -> w instanceof LUICreateMaster));
    }

    MasterStep step() {
        return onEdt(() -> field(mMaster, "mCurrentStep"));
    }

    /**
     * Presses Next and waits for the step of the given class.
     */
    <T extends MasterStep> T next(Class<T> pStep) {
        Gui.click(mMaster.mButtonNext);
        return pStep.cast(Gui.waitFor(() -> pStep.isInstance(step()) ? step() : null));
    }

    void login(String pPassword) {
        MasterStep aStep = step();
        setText(aStep, "mServer", Pg.HOST);
        setText(aStep, "mPort", Pg.PORT);
        setText(aStep, "mUser", Pg.USER);
        setText(aStep, "mPasswd", pPassword);
    }

    static void choose(MasterStep pStep, String pRadio, String pList, String pValue) {
        onEdt(() -> {
            ((AbstractButton) field(pStep, pRadio)).doClick();
            if (pList != null) {
                ((JList<?>) field(pStep, pList)).setSelectedValue(pValue, true);
            }
        });
    }

    /**
     * Whether the list, scrolled to its last row, shows that row.
     */
    static boolean lastRowShows(MasterStep pStep, String pList) {
        return onEdt(() -> {
            JList<?> aList = field(pStep, pList);
            aList.ensureIndexIsVisible(aList.getModel().getSize() - 1);
            return aList.getLastVisibleIndex() == aList.getModel().getSize() - 1;
        });
    }

    /**
     * The all-new path: a new owner, its service login, a new database in pg_default and a new
     * schema. Returns on the last step once the schema objects are made.
     */
    LUICreateSchemaObjects createAllNew(String pOwner, String pPassword, String pDatabase, String pSchema) {
        login(Pg.PASSWORD);
        MasterStep aUser = next(LUICreateSelectUser.class);
        choose(aUser, "mRadioNew", null, null);
        setText(aUser, "mUser", pOwner);
        setText(aUser, "mPass1", pPassword);
        setText(aUser, "mPass2", pPassword);
        setText(aUser, "mCommonPwd", pPassword);
        MasterStep aDB = next(LUICreateSelectDB.class);
        choose(aDB, "mRadioNew", "mTSList", "pg_default");
        setText(aDB, "mNewDB", pDatabase);
        MasterStep aSchema = next(LUICreateSelectSchema.class);
        choose(aSchema, "mRadioNew", null, null);
        setText(aSchema, "mSchema", pSchema);
        LUICreateSchemaObjects aLast = next(LUICreateSchemaObjects.class);
        Gui.waitFor(() -> ((AbstractButton) field(aLast, "mButtonSave")).isEnabled());
        return aLast;
    }

    /**
     * Makes a LUI database through the wizard and hands it to the panel with OK.
     */
    static void createDatabase(LUIBundleDialog pPanel, String pOwner, String pPassword, String pDatabase, String pSchema) {
        Wizard aWizard = open(pPanel);
        Gui.click(aWizard.createAllNew(pOwner, pPassword, pDatabase, pSchema), "mButtonOK");
        Gui.waitFor(() -> !aWizard.mMaster.isShowing());
    }

    /**
     * Makes a LUI database, schema lui, with the service login password "secret", through a panel
     * of its own, which it then closes.
     */
    static void createDatabase(Path pDir, String pOwner, String pDatabase) throws IOException {
        LUIBundleDialog aPanel = Gui.openPanel("-c", Pg.config(pDir.resolve("panel.xml"), null, null, null, null, null).toString());
        createDatabase(aPanel, pOwner, "secret", pDatabase, "lui");
        Gui.onEdt(aPanel::dispose);
    }
}
