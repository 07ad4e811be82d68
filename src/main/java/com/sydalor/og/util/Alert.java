/*
 * Shows a message in a blocking box, either through an SWT message box on a display and shell
 * created and disposed per call, or through a Swing option-pane dialog kept above other windows.
 */
package com.sydalor.og.util;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** 메시지를 Alert 창에 표시해준다. */
public class Alert {

	public static void showMessageBox(String msg){
		Display localDisplay=new Display();
		Shell localShell=new Shell(localDisplay,
				16480);
		MessageBox box=new MessageBox(localShell,32);
		box.setText("");
		box.setMessage(msg);
		box.open();
		localShell.close();
		localDisplay.dispose();
	}



	public static void showDialog(String msg){
		JOptionPane op = new JOptionPane(msg);
		JDialog dialog = op.createDialog(null, "Message");
		dialog.setAlwaysOnTop(true);
		// The option-pane dialog is modal, so this returns only after the user closes it; dispose
		// then frees it.
		dialog.setVisible(true);
		dialog.dispose();
	}
	public static void main(String args[]){		
		showMessageBox("test");
	}
}
