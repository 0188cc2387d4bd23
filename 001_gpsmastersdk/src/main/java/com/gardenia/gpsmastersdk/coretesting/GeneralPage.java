package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GeneralPage extends JPanel {
    JTextField SDKT;
    JTextField ComT;
    JTextField VerT;
    
    // timer
    public Timer timer;
    
    /*
    Initial component of general page
    */
    public GeneralPage(){
       initComponent();
    
    }
    
    /*
    build UI for GeneralPage
    */
    public void initComponent(){
        
       setLayout(new GridLayout(3,2)); 
       
        /***
        add button for Get SDK version
        add button for Get com port
        add button for Get watch version
        ***/
        
        JButton SDKBut=new JButton("GET SDK");
        JButton ComBut=new JButton("Get Com port");
        JButton VerBut=new JButton("Get Watch Version");
        SDKT=new JTextField();
        ComT=new JTextField();
        VerT=new JTextField();
        add(SDKBut);
        add(SDKT);
        add(ComBut);
        add(ComT);
        add(VerBut);
        add(VerT);
       
       /***
       action listener
       ***/
       SDKBut.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent event){
               SDKT.setText(MKT16040Func.GetSDKVersion());
           }
       });

       
       ComBut.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
              MKT16040Func.GetSetting();
              
                
              timer=new Timer();//create new timer
              timer.schedule(new comport(),1000,500);//schedule timer
              
              }
        });
       
       VerBut.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                MKT16040Func.GetSetting();
                timer=new Timer();//create new timer
                timer.schedule(new verset(),1000,500);//schedule timer
            }
           
       });
       
    }
    /*
    concurrent timer for Com port
    */
    public class comport extends TimerTask{
         private final Timer own = timer; // the timer this task runs on; a later click replaces the field
         @Override
            public void run(){
              if(GPSdata.changed){
                  //change com port in text field
                  ComT.setText(MKT16040Func.portID());
                  GPSdata.changed=false;
                  own.cancel();
              }  
            }
    
    }
    
    /*
    concurrent timer for version set
    */
    public class verset extends TimerTask{
        private final Timer own = timer; // the timer this task runs on; a later click replaces the field
        @Override
            public void run(){
              if(GPSdata.changed){
                  //change watch version in text field
                  VerT.setText(MKT16040Func.GetWatch_Version());
                  GPSdata.changed=false;
                  own.cancel();
              }  
            }
    
    }
    
}
