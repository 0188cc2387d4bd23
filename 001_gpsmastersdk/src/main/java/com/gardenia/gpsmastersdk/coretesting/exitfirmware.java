/*
 * Shows a file chooser starting at C:/ and parented on Global.Workout, with no extension filter
 * set, and returns the chosen file. If nothing is approved, it returns a File with an empty path.
 */
package com.gardenia.gpsmastersdk.coretesting;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class exitfirmware 
{
	private Component parent;
	
	public exitfirmware(Component parent)
	{
		this.parent = parent;
	}
	
	public static File readfile()
    {
    	File gfile = new File(""); 
		JFileChooser fileChooser = new JFileChooser("C:/");
		fileChooser.setAcceptAllFileFilterUsed(false);
		int returnVal = fileChooser.showOpenDialog(Global.Workout);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// process the selected file
			gfile = fileChooser.getSelectedFile();
		}
		return gfile;
    }
}
