/*
 * A dialog that steps through pages supplied as WzrdContainerItem objects, showing each page's
 * panel as one card in a CardLayout. curPageIndex must stay in step with the visible card, so it
 * moves only alongside CardLayout next and previous. Before each move or close, the current page
 * is asked through processNext, processBack or processCancel and can veto it. Escape, Enter and
 * Backspace anywhere in the window run the same handlers as the buttons. execute shows the dialog
 * and returns submitted, which becomes true only when Next succeeds on the last page.
 */
package org.altevex.gis.ui.utils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class WzrdContainer extends JDialog {

	private Vector<WzrdContainerItem> wzrdContent		= new Vector<WzrdContainerItem>();
	private int curPageIndex							= 0;
	private JPanel cardLayoutParent						= new JPanel(new CardLayout());
	private JButton btnNext								= new JButton("Next >");
	private JButton btnBack   							= new JButton("< Back");
	private boolean submitted 							= false; 
	
	public WzrdContainer(String title, boolean modal, Vector<WzrdContainerItem> wzrdContent) {
		super((Frame) null, title, modal);
		// Content must be installed before guiInit, because createButtonsPanel reads the page
		// count to decide between Next and Finish. pack runs last so the dialog sizes to its built
		// content.
		initWizardContent(wzrdContent);
		
		// WHEN_IN_FOCUSED_WINDOW bindings fire whichever child has focus, unless that child
		// consumes the key itself.
		InputMap inmap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "esc");
		getRootPane().getActionMap().put("esc", actionESC);
		inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "enter");
		getRootPane().getActionMap().put("enter", actionEnter);
		inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,0), "backspace");
		getRootPane().getActionMap().put("backspace", actionBackspace);
		guiInit();		
		setResizable(false);
		pack();
	}
	
	/**
	 * Instance field initializers run before the constructor body, so these actions already exist
	 * when the constructor registers them.
	 */
	Action actionESC = new AbstractAction(){
		public void actionPerformed(ActionEvent evt){
			handleCancelAction();
		}
	};

	Action actionEnter = new AbstractAction(){
		public void actionPerformed(ActionEvent evt){
			handleNextAction();
		}
	};
	
	Action actionBackspace = new AbstractAction(){
		public void actionPerformed(ActionEvent evt){
			handleBackAction();
		}
	};
	
	/**
	 * A null list leaves an empty vector. Otherwise the caller's vector itself becomes the page
	 * list, and each page is added as a card in order, starting from index 0.
	 */
	private void initWizardContent(Vector<WzrdContainerItem> wzrdContent) {
		if(wzrdContent == null) {
			this.wzrdContent.removeAllElements();
			return;
		}
		
		this.wzrdContent = wzrdContent;
		curPageIndex = 0;		
		
		for(int i = 0; i < this.wzrdContent.size(); i++) {
			WzrdContainerItem item = this.wzrdContent.get(i);
			cardLayoutParent.add(item.getContentPane(), "p" + i);
		}		
	}
	
	private void guiInit() {
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));		
		
		cardLayoutParent.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		contentPane.add(cardLayoutParent);		
		
		JPanel btnPanel = createButtonsPanel();
		contentPane.add(btnPanel);
		
		setContentPane(contentPane);
	}
	
	private JPanel createButtonsPanel() {		
		Font arial12p = new Font("Arial", Font.PLAIN, 12);		
		Dimension d_80x21 = new Dimension(80,21);		
		
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.LINE_AXIS));
		
		btnPanel.add(Box.createHorizontalGlue());
		btnPanel.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY),
						BorderFactory.createEmptyBorder(15, 15, 15, 15)
				)
		);
		btnPanel.setBackground(new Color(200,221,242));		
		
		// --- Back button ----
		btnBack.setPreferredSize(d_80x21);
		btnBack.setFont(arial12p);
		btnBack.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						handleBackAction();
					}
				}
		);
		btnBack.setEnabled(false);		
		btnPanel.add(btnBack);
		btnPanel.add(Box.createHorizontalStrut(2));		
		
		// --- Next/Finish button ----
		if(wzrdContent == null || wzrdContent.size() <= 1) btnNext.setText("Finish");		
		btnNext.setPreferredSize(d_80x21);
		btnNext.setFont(arial12p);
		btnNext.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						handleNextAction();
					}
				}
		);		
		btnPanel.add(btnNext);
		btnPanel.add(Box.createHorizontalStrut(2));
		
		// --- Cancel button ---
		JButton btnCancel = new JButton("Cancel");
		btnCancel.setPreferredSize(d_80x21);
		btnCancel.setFont(arial12p);
		btnCancel.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						handleCancelAction();
					}
				}
		);		
		btnPanel.add(btnCancel);
		
		return btnPanel;
	}
	
	/**
	 * The current page is consulted first and may refuse. On the first page nothing moves, even
	 * after the page agrees.
	 */
	private void handleBackAction() {
		WzrdContainerItem item = wzrdContent.get(curPageIndex);
		if(!item.processBack()) return;
		
		if(curPageIndex <= 0) return;
		curPageIndex--;		
		
		((CardLayout)cardLayoutParent.getLayout()).previous(cardLayoutParent);
		// Going back clears any pending submission. Back is disabled again on page 0, and the
		// button resets to Next.
		submitted = false;		
		
		if(curPageIndex <= 0) btnBack.setEnabled(false);		
		btnNext.setText("Next >");
	}
	
	/**
	 * With three pages, Next moves 0 to 1, then 1 to 2 and relabels the button Finish, then on 2
	 * sets submitted and disposes the dialog.
	 */
	private void handleNextAction() {
		WzrdContainerItem item = wzrdContent.get(curPageIndex);
		if(!item.processNext()) return;	
		
		if(curPageIndex >= wzrdContent.size() - 1) {
			submitted = true;
			// Disposing the dialog is what lets a modal execute call return.
			dispose();
		} else {
			curPageIndex++;
			((CardLayout)cardLayoutParent.getLayout()).next(cardLayoutParent);
			if(curPageIndex == wzrdContent.size() - 1) btnNext.setText("Finish");
		}
		
		btnBack.setEnabled(true);
	}
	
	private void handleCancelAction() {
		// submitted is cleared before the page is asked, so a vetoed cancel leaves the dialog open
		// with submitted false.
		submitted = false;
		WzrdContainerItem item = wzrdContent.get(curPageIndex);
		if(!item.processCancel()) return;		
		dispose();
	}
	
	public boolean execute() {
		// For a modal dialog, setVisible blocks until dispose, so the flag reflects how the wizard
		// ended. A non-modal dialog returns false immediately.
		setVisible(true);
		return submitted;
	}

}
