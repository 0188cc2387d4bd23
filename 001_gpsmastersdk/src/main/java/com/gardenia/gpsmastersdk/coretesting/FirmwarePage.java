/*
 * Swing panel for watch firmware updates, arranged in three stacked rows. The top row checks for
 * firmware, downloads it to the temp directory, or flashes it from there, each through
 * MKT16040Func. The bottom row lets the user pick firmware and database file paths and flash from
 * them. Results arrive asynchronously, so Timer tasks poll the shared GPSdata.changed flag every
 * 500 ms and clear it once handled. The verset task then fetches the firmware and database
 * matching the watch version through FtpFirmware, with Global.update carrying the outcome.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class FirmwarePage extends JPanel{
    
    JTextField time;
    JLabel Location;
    JLabel dbLocation;
    
    // timer
    public Timer timer;
    /**
     * Kept apart from timer so a firmware-check poll and a version poll each keep their own Timer.
     */
    public Timer timer2;

    /**
    initial component of firmware page 
    **/
    public FirmwarePage(){
        initComponent();
    }
    
    /*
    build UI for FirmwarePage
    */
    public void initComponent(){
        
        final JPanel UpPanel = new JPanel(); 
        final JButton FirmUP = new JButton("Firmware Update");
        JLabel UpLabel= new JLabel("FTP timeout(msec)");
        time=new JTextField("2000");
        UpPanel.setLayout(new GridBagLayout());
        GridBagConstraints uc=new GridBagConstraints(); //generate grid constrains
        uc.fill=GridBagConstraints.BOTH; //set fill
        uc.gridheight=1;
        uc.gridx=0; // set x value to be 0
        uc.gridy=0; // set y value to be 0
        uc.weightx=1; // set x's weight to be 1
        uc.weighty=1; // set y's weight to be 1
        uc.gridheight=2;
        uc.gridx=1;
        uc.gridheight=1;
        uc.gridx=0; 
        uc.gridy=1;
        TitledBorder titled = new TitledBorder("Firmware Update");
        // Rows are filled in add order: UppestPanel, then UpPanel, then low.
        this.setLayout(new GridLayout(3,1)); //split into three rows
        
        JPanel UppestPanel = new JPanel();
        UppestPanel.setLayout(new GridLayout(1,3));
        final JButton CheckFirmware = new JButton("Check Firmware");
        final JButton DownloadFirmware = new JButton("Download Firmware");
        final JButton FWUpdate = new JButton("Update the Firmware");
        UppestPanel.add(CheckFirmware);
        UppestPanel.add(DownloadFirmware);
        UppestPanel.add(FWUpdate);
        add(UppestPanel);
        
        add(UpPanel);
        
        final JButton EXupdate=new JButton("Update From file");
        
        /**
        check firmware 
        **/
       CheckFirmware.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent e){
             MKT16040Func.CheckFirmwareUpdate(5000,"ftp.devicevendor.example","FTP_USERNAME","FTP_PASSWORD");
             // Polling starts after 1000 ms and repeats every 500 ms until checkflag sees
             // GPSdata.changed and cancels the Timer it captured.
             timer2=new Timer();
             timer2.schedule(new checkflag(), 1000,500);
              
           }
       });
       
       /**
       download firmware
       **/
       DownloadFirmware.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent e){
               // The dialog is modal, so the download starts only after the user dismisses it. It
               // then runs on the event thread, and the UI stays blocked until it returns.
               JOptionPane.showMessageDialog(null, "Download starts");
               boolean success = MKT16040Func.DownloadFirmwareUpdate(200,"ftp.devicevendor.example","FTP_USERNAME","FTP_PASSWORD");
               if(success){
                   // The path shown is the JVM's java.io.tmpdir property.
                   JOptionPane.showMessageDialog(null,"Firmware successfully downloaded to: "
                    + System.getProperty("java.io.tmpdir"));
               }else{
                   JOptionPane.showMessageDialog(null,"Error downloading firmware to temp directory");
               }
           }
       });
       
       /**
       update firmware
       **/
       FWUpdate.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent e){
               MKT16040Func.FirmwareUpdateTempLocation();
           }
       });
        
        
        //Lower panel
        JPanel low=new JPanel();  
        // Column 0 stacks the firmware label, its chooser button, the database label and its
        // chooser button in rows 0 to 3.
        low.setLayout(new GridBagLayout());
        GridBagConstraints lc=new GridBagConstraints(); //lower panel constraints
        lc.fill=GridBagConstraints.BOTH; //set fill
        lc.weightx=1; // set x's weight to be 1
        lc.weighty=1; // set y's weight to be 1
        lc.gridheight=1;
        lc.gridwidth=1;
        lc.gridx=0;
        lc.gridy=0;
        Location=new JLabel("Firmware Location");
        low.add(Location,lc);
        TitledBorder titled2 = new TitledBorder("Firmware Update EX");
        low.setBorder(titled2);
        
        
        lc.gridy=1;
        JButton loca=new JButton("Find FW File Path");
        low.add(loca,lc);
        lc.gridy=2;
        dbLocation = new JLabel("Database Location");
        low.add(dbLocation,lc);
        lc.gridy=3;
        JButton dbloca = new JButton("Find DB File Path");
        low.add(dbloca,lc);
        
        dbloca.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent e){
               // The label text doubles as the stored value: the chosen path is shown first, then
               // read back and passed to setDBexpath.
               dbLocation.setText(exitfirmware.readfile().getAbsolutePath());
               MKT16040Func.setDBexpath(dbLocation.getText());

           }
        });
       loca.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent e){
               Location.setText(exitfirmware.readfile().getAbsolutePath());
               MKT16040Func.setFWexpath(Location.getText());
              
           }
       }); 
       
        // Spanning four rows in column 1 makes the button as tall as the whole left column.
        lc.gridheight=4; //set height to 4
        lc.gridx=1;
        lc.gridy=0;
        low.add(EXupdate,lc); // add button to the frame
       
        add(low); //add lower panel to the layout
        
        //add listener
        FirmUP.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
               
                MKT16040Func.GetSetting();
                
                timer=new Timer();//create new timer
                // verset does the download and flash once GPSdata.changed is set after GetSetting.
                timer.schedule(new verset(),1000,500);//schedule timer
               
            }
        });
        
        EXupdate.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event){
                
                MKT16040Func.FirmwareUpdate_Ex();
            }
        });
        
         
    }
    
    
    /*
    concurrent timer for version set
    */
    public class verset extends TimerTask{
         @Override
            public void run(){
                if(GPSdata.changed){
                       // download firmware and database matching the watch version, then update
                       try{
                           // Set before the download because FtpFirmware clears it when no newer
                           // release exists or a transfer fails.
                           Global.update = true;
                           FtpFirmware firmwareHandler =new FtpFirmware(Global.Firmware);
                            // Characters 13 and 14 of the version name the index file: for
                            // example, "AB" gives /Watch_FW/RIPC3/09059_DLES0_AB.txt. The first
                            // six characters are parsed as the current version number. A shorter
                            // or non-numeric version throws, and the catch below shows the error
                            // dialog.
                            Boolean downloaded=firmwareHandler.connectFTP("/Watch_FW/RIPC3/09059_DLES0_"+((MKT16040Func.GetWatch_Version().substring(13,15)))+".txt"
                            ,MKT16040Func.GetWatch_Version(),(Integer.valueOf(MKT16040Func.GetWatch_Version().substring(0,6))));
                             
                            // If the user declines the offer, Global.update stays true while
                            // downloaded is false, so the error dialog is still shown. A "no newer
                            // version" result clears the flag and shows nothing more here.
                            if (Global.update) {
                                if(downloaded){
                                 MKT16040Func.setDBexpath("./Database.bin");
                                 MKT16040Func.setFWexpath("./FW.bin");
                                 MKT16040Func.FirmwareUpdate_Ex();
                                 }else{
                                
                                 JOptionPane.showMessageDialog(FirmwarePage.this, "File error please update again");
                                  }
                               }
                               
                       }catch(Exception e){
                           JOptionPane.showMessageDialog(FirmwarePage.this, "File error please update again");
                       }
    
                    //reset changed flag
                    GPSdata.changed=false;
                    //close timer
                    timer.cancel();
                }
            }    
        }
 
    /*
    concurrent timer for Check firmware update flag
    */
    public class checkflag extends TimerTask{
        private final Timer own = timer2; // the timer this task runs on; a later click replaces the field
        @Override
        public void run(){
            if(GPSdata.changed){
                // Prints whatever status text the check left in GPSdata.transferText.
                System.out.println("Firmware Need to Update : " + GPSdata.transferText.getText());
                own.cancel();
               
            }
        }
    }
    
   

}
