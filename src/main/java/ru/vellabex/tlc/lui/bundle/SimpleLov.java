/*
 * Modal dialog that lists strings and lets the user pick one. Selecting a row stores it in mResult
 * and enables the select button. The button or Enter closes the dialog keeping that value, while
 * Escape clears it and closes. The caller reads the choice with getResult once the dialog is gone.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JDialog;

public class SimpleLov extends JDialog {

    /**
     * Creates new form SimpleLov
     */
    public SimpleLov(java.awt.Frame parent, boolean modal, String pTitle, List<String> pVariants) {
        super(parent, modal);
        initComponents();
        setTitle(pTitle);
        // The model reads pVariants on every call rather than holding a copy, and it fires no
        // change events.
        mOptionsList.setModel(new AbstractListModel<String>() {
            @Override
            public int getSize() {
                return pVariants.size();
            }

            @Override
            public String getElementAt(int index) {
                return pVariants.get(index);
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mOptionsScroll = new javax.swing.JScrollPane();
        mOptionsList = new javax.swing.JList<>();
        mButtonsPane = new javax.swing.JPanel();
        mSelectButton = new javax.swing.JButton();

        setMinimumSize(new java.awt.Dimension(250, 350));
        // Modality is forced whatever the modal argument was, so showing the dialog blocks the
        // caller until dispose.
        setModal(true);
        // Superseded by the setSize(408, 327) at the end of this method.
        setSize(new java.awt.Dimension(250, 350));
        setType(java.awt.Window.Type.POPUP);

        mOptionsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        mOptionsList.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                mOptionsListKeyPressed(evt);
            }
        });
        mOptionsList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                mOptionsListValueChanged(evt);
            }
        });
        mOptionsScroll.setViewportView(mOptionsList);

        getContentPane().add(mOptionsScroll, java.awt.BorderLayout.CENTER);

        mButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        // Button text and tooltip pattern come from the i18n bundle, kept in mBundle for the
        // selection handler.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        mSelectButton.setText(bundle.getString("SimpleLov.mSelectButton.text"));
        // Stays disabled until a row is selected.
        mSelectButton.setEnabled(false);
        mSelectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mSelectButtonActionPerformed(evt);
            }
        });
        mButtonsPane.add(mSelectButton);
        mBundle = bundle;

        getContentPane().add(mButtonsPane, java.awt.BorderLayout.SOUTH);

        setSize(new java.awt.Dimension(408, 327));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void mSelectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mSelectButtonActionPerformed
        dispose();
    }//GEN-LAST:event_mSelectButtonActionPerformed

    private void mOptionsListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_mOptionsListValueChanged
        mResult = mOptionsList.getSelectedValue();
        // The bundle pattern is filled with the selected text.
        mSelectButton.setToolTipText(String.format(mBundle.getString("SimpleLov.x.mButtonToolTip"), mResult));
        // Clearing the selection leaves mResult null and disables the button again.
        mSelectButton.setEnabled(mResult != null);
    }//GEN-LAST:event_mOptionsListValueChanged

    private void mOptionsListKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_mOptionsListKeyPressed
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                // Enter with nothing selected does nothing.
                if (mResult != null) {
                    dispose();
                }
                break;
            case KeyEvent.VK_ESCAPE:
                // Escape makes getResult return null. Closing from the window frame only hides the
                // dialog and leaves mResult as the last selection.
                mResult = null;
                dispose();
                break;
        }
    }//GEN-LAST:event_mOptionsListKeyPressed
    protected ResourceBundle mBundle = null;
    private String mResult = null;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel mButtonsPane;
    private javax.swing.JScrollPane mOptionsScroll;
    private javax.swing.JList<String> mOptionsList;
    private javax.swing.JButton mSelectButton;
    // End of variables declaration//GEN-END:variables

    public String getResult() {
        // Null when nothing was selected or the dialog was left with Escape.
        return mResult;
    }
}
