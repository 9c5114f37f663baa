package mads.querytranslator.visual;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;

/**
* Displays an error dialog. This dialog is specific to
* query translator errors : the stack trace of the exception
* is represented in a specific button.
*/
public class ExceptionDialog{
	
	/**
	* Displays an exception dialog.
	* @param parent This dialog's parent component.
	* @param msg The error message to display.
	* @param ex The exception to display.
	*/
	public static void show(Component parent,String msg, Exception ex){
		String btnString1 = "Details...";
		String btnString2 = "Close";
	    Object[] options = {btnString1, btnString2};
	    // "Details..." must stay first in options, since showOptionDialog returns the chosen index
	    // and index 0 equals YES_OPTION. Close is the default, and shutting the dialog returns
	    // CLOSED_OPTION, so no details are shown.
	    int ret = JOptionPane.showOptionDialog(parent,msg, "An error occured"	,
							JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE,
							null,options,btnString2);
		
		if (ret == JOptionPane.YES_OPTION){
			StringWriter w = new StringWriter();
			ex.printStackTrace(new PrintWriter(w));
			JOptionPane.showMessageDialog(parent,
			w.toString(),"Error details",JOptionPane.ERROR_MESSAGE);
		}
	}
}
