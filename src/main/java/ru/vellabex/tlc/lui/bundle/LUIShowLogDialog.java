/*
 * Shows a given text, meant for the wizard's SQL log, in a non-editable monospaced area inside a
 * scroll pane. The dialog is a fixed 700x450, centred on the screen, and closes with its one
 * button or the window's close box.
 */
package ru.vellabex.tlc.lui.bundle;

import java.util.ResourceBundle;

import javax.swing.JFrame;

/**
 * Modal dialog showing the wizard's SQL log, read-only, with a button that closes it.
 */
public class LUIShowLogDialog extends javax.swing.JDialog {

    public LUIShowLogDialog(JFrame parent, boolean modal, String pLog) {
        super(parent, modal);
        initComponents();
        mLogText.setText(pLog);
        // Putting the caret at the end scrolls the view to the last lines. pLog must not be null,
        // since its length is read.
        mLogText.setCaretPosition(pLog.length());
    }

    private void initComponents() {

        mLogScroll = new javax.swing.JScrollPane();
        mLogText = new javax.swing.JTextArea();
        mButtonsPane = new javax.swing.JPanel();
        mButtonClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("i18n"); // NOI18N
        setTitle(bundle.getString("LUIShowLogDialog.title")); // NOI18N

        mLogText.setEditable(false);
        // A monospaced font keeps the columns of SQL text lined up.
        mLogText.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        mLogScroll.setViewportView(mLogText);
        getContentPane().add(mLogScroll, java.awt.BorderLayout.CENTER);

        mButtonsPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        mButtonClose.setText(bundle.getString("LUIShowLogDialog.mButtonClose.text")); // NOI18N
        mButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        mButtonsPane.add(mButtonClose);
        getContentPane().add(mButtonsPane, java.awt.BorderLayout.PAGE_END);

        // A fixed size is used rather than pack, so that a long log scrolls instead of growing the
        // window.
        setSize(new java.awt.Dimension(700, 450));
        setLocationRelativeTo(null);
    }

    private javax.swing.JButton mButtonClose;
    private javax.swing.JPanel mButtonsPane;
    private javax.swing.JScrollPane mLogScroll;
    private javax.swing.JTextArea mLogText;
}
