/*
 * Shows a file chooser limited to .bin files, starting at C:/ and parented on Global.Workout, and
 * returns the chosen file.
 */
package com.gardenia.gpsmastersdk.coretesting;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class exitagps 
{
	private Component parent;
	
	public exitagps(Component parent)
	{
		this.parent = parent;
	}
	
	public static File readfile()
    {
    	// Returned unchanged if the dialog is cancelled or closed, so callers get a File with an
    	// empty path rather than null.
    	File gfile = new File(""); 
		JFileChooser fileChooser = new JFileChooser("C:/");
		fileChooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("binary", "bin");
		fileChooser.setFileFilter(filter);
		int returnVal = fileChooser.showOpenDialog(Global.Workout);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// process the selected file
			gfile = fileChooser.getSelectedFile();
		}
		return gfile;
    }
}
