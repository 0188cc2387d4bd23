package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AGPSPage extends JPanel{
    JTextField time;
    JTextField exptime;
    JLabel expired;
    Calendar tcalendar;
    JLabel Location;
    
    // timer
    public Timer timer;

    /**
    initial component of AGPS page 
    **/
    public AGPSPage(){
        initComponent();
    }
    
    
    /*
    build UI for AGPSPage
    */
    public void initComponent(){
        
        JPanel UpPanel = new JPanel(); //upper panel 
        JButton AGPSUP = new JButton("AGPS Update");
        AGPSUP.setForeground(Color.BLACK);
        JLabel UpLabel= new JLabel("FTP timeout(msec)");
        expired= new JLabel("AGPS expired date");
        time=new JTextField("3000");
        UpPanel.setLayout(new GridBagLayout());
        GridBagConstraints uc=new GridBagConstraints(); //upper panel constrains
        uc.fill=GridBagConstraints.BOTH; //set fill
        uc.gridheight=1;
        uc.gridx=0; // set x value to be 0
        uc.gridy=0; // set y value to be 0
        uc.weightx=1; // set x's weight to be 1
        uc.weighty=1; // set y's weight to be 1
        
        UpPanel.add(expired,uc); // expiry date shown once an update completes
        uc.gridheight=3; //set height to 3
        uc.gridx=1;
        UpPanel.add(AGPSUP,uc); // add button to the frame
        uc.gridheight=1; //set height to be 1 to continue adding 
        uc.gridx=0; 
        uc.gridy=1;
        UpPanel.add(UpLabel,uc);
        uc.gridy=2;
        UpPanel.add(time,uc);
        TitledBorder titled = new TitledBorder("AGPS Update");
        UpPanel.setBorder(titled);
        setLayout(new GridLayout(2,1)); //split between upper and lower
        add(UpPanel);
        
        JPanel low=new JPanel(); //lower panel
        JPanel left=new JPanel();
        low.setLayout(new GridLayout(1,2));
        add(low);
        JButton EXupdate=new JButton("Update From File");
        left.setLayout(new GridLayout(1,1));
        left.add(EXupdate);
        low.add(left);
        
        JPanel right=new JPanel();
        right.setLayout(new GridBagLayout());
        GridBagConstraints lc=new GridBagConstraints(); //lower panel constraints
        lc.fill=GridBagConstraints.BOTH; //set fill
        lc.gridx=0; // set x value to be 0
        lc.gridy=0; // set y value to be 0
        lc.gridheight=1;
        lc.gridwidth=1;
        lc.weightx=1; // set x's weight to be 1
        lc.weighty=1; // set y's weight to be 1
        // create add location 
        Location=new JLabel("File Location"); //file location
        right.add(Location,lc);
        lc.gridx=1;
        
        JButton loca=new JButton("Find File Path"); 
        right.add(loca,lc);
        
        lc.gridwidth=2;
        lc.gridx=0;
        lc.gridy=1;
        low.add(right);
        
       
        /**
       add loca listener
       */
       loca.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent event){
              Location.setText(exitagps.readfile().getAbsolutePath());// let the user pick the AGPS file
              MKT16040Func.setAGPSexpath(Location.getText());
               
           }
       }); 
       
       exptime=new JTextField("NA");
       right.add(exptime,lc); // the AGPS date for the file update, below the path
        
        /**
        create initial timer
        **/
        tcalendar= Calendar.getInstance();
        
        AGPSUP.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                MKT16040Func.AGPSDataUpdate(Integer.valueOf(time.getText()),"ftp.devicevendor.example","AGPS_USERNAME","FTP_PASSWORD");
                
                timer=new Timer();//create new timer
                timer.schedule(new agpsdate(),1000,500);//schedule timer
                
            }
        });
        //add file button action functionality
        EXupdate.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                MKT16040Func.setAGPSDate(exptime.getText());
                MKT16040Func.AGPSDataUpdate_Ex();
                
            }
        });
        
    }
    
    /**
    timer to show the AGPS expiry date once the data changed
    */   
    public class agpsdate extends TimerTask{
        private final Timer own = timer; // the timer this task runs on; a later click replaces the field
        @Override
        public void run(){
            if(GPSdata.changed){
               expired.setText(MKT16040Func.getAGPSExp());
               GPSdata.changed=false;
               own.cancel();
            }
        }
    }

}
