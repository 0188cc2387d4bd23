/*
 * Builds a panel of workout controls on a 4 by 3 grid, with each button routed to MKT16040Func. A
 * checkbox mirrors its state into GPSdata.device_is_logger, and other buttons request the workout
 * summary, pick and show the download folder, and clear all workouts. After a summary request, a
 * java.util.Timer polls GPSdata.changed every 500 ms. Once the flag is true it opens
 * SWorkoutDialog, resets the flag and stops.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WorkoutPage extends JPanel{
    public static JCheckBox checkBox1;
    public	Timer timer;
    public static JButton CLocat;
    public WorkoutPage(){
        initComponent();
    }
    public void initComponent(){
        JButton GetAll  = new JButton("Get All Workout");
        JButton SimGet  = new JButton("Get Workout Summary");
        // GridLayout fills cells left to right and top to bottom. The blank labels below are
        // placeholders that put SimGet and CLocat in the middle column of rows two and three.
        setLayout(new GridLayout(4,3));
		
        checkBox1 = new JCheckBox("Device is logger");
        checkBox1.setBounds( 100, 100 , 50, 50 );
        checkBox1.setForeground(Color.RED );
        add(checkBox1);	

        //======Empty part=================
        add(new JLabel(" "));
        add(new JLabel(" "));
        add(new JLabel(" "));
					
        //=====Single workout get=================
        add(SimGet);
        add(new JLabel(" "));
        CLocat  = new JButton("");
        add(new JLabel(" "));
        add(CLocat);
        add(new JLabel(" "));
					
        //=====Clear All ======////////
        final JButton CB  = new JButton("Clear All workout");
        add(new JLabel(" "));
        add(new JLabel(" "));
        add(CB); // the twelfth cell of the 4 x 3 grid

        GridBagConstraints c = new GridBagConstraints();
        c.gridx      = 0;
        c.gridy      = 0;
        c.gridheight = 1;
        c.gridwidth  = 1;
		
        new JLabel("Clear All workout After Read");
        c.gridx     = 1;
        // The <html> text with <br> puts the folder path on a second line of the button.
        CLocat.setText("<html>Download Location:  <br>"+MKT16040Func.getworkoutdir());
				
        SimGet.addActionListener(new ActionListener(){
					
            @Override
            public void actionPerformed(ActionEvent e) {
                MKT16040Func.GetWorkoutSummary();
                timer = new Timer();
                // The first check runs after 1000 ms, then every 500 ms on the timer's own thread.
                // Each click starts a new Timer and stores it in the field, which workouttimer
                // captures when it is constructed.
                timer.schedule( new workouttimer(), 1000, 500 );
            }
			
        });
		
        CLocat.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent arg0) 
            {
                String temp = LocationSelector.readfile();
                if(!temp.equals(null)){
                    MKT16040Func.setworkoutdir(temp);	
                }
                // Relabels the button from getworkoutdir, so it shows the stored folder whichever
                // branch ran.
                CLocat.setText("<html>Download Location:  <br>"+MKT16040Func.getworkoutdir());
            }
        });
        GetAll.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent arg0) {
                MKT16040Func.GetAllWorkout();
            }
	
        });
		
        //////CLEAR ALL WORK OUT/////////////
        CB.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent arg0) {
                MKT16040Func.ClearWorkout();
            }
			
        });
        checkBox1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) 
            {
                // SELECTED sets the flag; any other state change clears it.
                if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                    GPSdata.device_is_logger=true;
                } else 
                {
                    GPSdata.device_is_logger=false;
                }
            }
        });
    }
    /**
     * Polls GPSdata.changed on each run. When the flag is set, the task opens SWorkoutDialog,
     * clears the flag and cancels its timer, so one request opens the dialog once.
     */
    public class workouttimer extends TimerTask 
    {
        private final Timer own = timer; // the timer this task runs on; a later click replaces the field
  		@Override
        public void run() 
        {
  	        // While the flag is false nothing happens, so the timer keeps polling.
  	        if( GPSdata.changed==true )
  	        {
  	        	try{
	  	        	// If this throws, the status row shows the error and the polling stops.
	  	        	new SWorkoutDialog().setVisible(true);
                    GPSdata.changed = false;
                    own.cancel();
  	            }
  		        catch(Exception e){
  		        	GPSdata.transferText.setText("Error: " + e.getMessage());
  		        	GPSdata.changed = false;
  		        	own.cancel();
  		        }
            }
        }
    }
}
