package ru.vellabex.tlc.lui.bundle;

import javax.swing.JPanel;

/**
 * One page of the LUICreateMaster wizard. The wizard shows the step in its centre area, calls
 * stepActivate when the step appears and stepDeactivate when it leaves, and asks onButtonNext and
 * onButtonPrev for the step to go to; null keeps the current step.
 */
public abstract class MasterStep extends JPanel {

    protected final LUICreateMaster mParent;
    protected final MasterStep mPrevStep;

    public MasterStep(LUICreateMaster pParent, MasterStep pPrevStep) {
        mParent = pParent;
        mPrevStep = pPrevStep;
    }

    public abstract void stepActivate();

    public abstract void stepDeactivate();

    public abstract MasterStep onButtonNext();

    /**
     * Back returns to the step this one was made from. The first step has none, so Back keeps it.
     */
    public MasterStep onButtonPrev() {
        return mPrevStep;
    }
}
