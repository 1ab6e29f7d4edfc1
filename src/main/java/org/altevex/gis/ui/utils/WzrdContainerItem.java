/*
 * Page contract: a content panel plus hooks that can veto navigation.
 */
package org.altevex.gis.ui.utils;

import javax.swing.JPanel;

public interface WzrdContainerItem {
	public JPanel getContentPane();
	public boolean processNext();
	public boolean processBack();
	public boolean processCancel();
}
