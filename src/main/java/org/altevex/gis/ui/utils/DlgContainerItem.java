/*
 * The contract a DlgContainer relies on: the panel to show, and a veto on OK and on Cancel.
 */
package org.altevex.gis.ui.utils;

import javax.swing.JPanel;

/**
 * Content of a DlgContainer. Each handle* returns false to keep the dialog open.
 */
public interface DlgContainerItem {
    public JPanel getContentPane();
    public boolean handleOkAction();
    public boolean handleCancelAction();
}
