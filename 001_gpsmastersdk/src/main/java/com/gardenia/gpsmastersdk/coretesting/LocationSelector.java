/*
 * Opens a directory-only chooser that starts in the workout directory and returns the chosen
 * absolute path; if the user cancels, it returns the workout directory itself.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class LocationSelector {
    private Component parent;
    
    public LocationSelector(Component parent){
        this.parent = parent;
    }
    
    public static String readfile(){
        File temp;
        temp=new File(MKT16040Func.getworkoutdir());
        String templocat=MKT16040Func.getworkoutdir();
        JFileChooser fileChooser=new JFileChooser(MKT16040Func.getworkoutdir());
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        // The dialog is parented to Global.Workout; a null parent makes Swing use a default frame.
        int showDia=fileChooser.showOpenDialog(Global.Workout);
        
        // Cancel or close leaves templocat at the starting workout directory.
        if(showDia==JFileChooser.APPROVE_OPTION){
            File selectfile=fileChooser.getSelectedFile(); //get selected file
            templocat=selectfile.getAbsolutePath();
       }
        
       return templocat;
    
    }
    
    

}
