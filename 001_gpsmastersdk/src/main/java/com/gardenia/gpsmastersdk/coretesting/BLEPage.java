package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class BLEPage extends JPanel{
    
      /**
    initial component of BLE page 
    **/
    public BLEPage(){
        initComponent();
    }
    
    
    /*
    build UI for BLEPage
    */
    public void initComponent(){
           
        JPanel MainPanel = new JPanel(); 
        final JButton BLEUp = new JButton("Firmware Update");
        JLabel BLELab=new JLabel("Update BLE From Server");
        
        MainPanel.setLayout(new GridBagLayout());
        GridBagConstraints uc=new GridBagConstraints(); //generate grid constrains
        uc.fill=GridBagConstraints.BOTH; //set fill
        uc.gridheight=1;
        uc.gridx=0; // set x value to be 0
        uc.gridy=0; // set y value to be 0
        uc.weightx=1; // set x's weight to be 1
        uc.weighty=1; // set y's weight to be 1
        
        uc.gridheight=1;
        uc.gridwidth=1;
        MainPanel.add(BLELab,uc);
        uc.gridy=1; // choose  y value to be 1
        MainPanel.add(BLEUp,uc); // add button to the frame 
        
        setLayout(new GridLayout(1,1)); //single cell layout for the main panel
        
        add(MainPanel);
        
        //add listener to button
        BLEUp.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event){
                try{
                   FTPBLE firmwareHandler =new FTPBLE(Global.BLEUPdate);
                    boolean downloaded=firmwareHandler.connectFTP("/Watch_FW/RIPC2/ble.ti");
                    
                    MKT16040Func.setBLEexpath("./ble.ti");
                    if(downloaded){
                       MKT16040Func.BLEUpdate_Ex();
                    }else{
                      
                        JOptionPane.showMessageDialog(BLEPage.this, "File error please update again");
                    }
                }catch(Exception e){
                }
                
                
            }
        });
        
    }
}
