/*
 * Keeps a parent component, while the static readfile returns a File for an empty path name
 * without opening any dialog.
 */
package com.gardenia.gpsmastersdk.coretesting;

import java.awt.Component;
import java.io.File;

public class TKLPicker {
    private Component parent;

	public TKLPicker(Component parent)
	{
		this.parent = parent;
	}
    public static File readfile(){
    	File gfile = new File ("");
		return gfile;
    }
}
