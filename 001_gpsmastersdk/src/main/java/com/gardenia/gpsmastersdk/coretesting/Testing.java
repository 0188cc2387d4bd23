/*
 * Starts the test window: a centered frame of fixed size, with a tabbed pane above a status row
 * that holds GPSdata's shared transfer text and progress bar. It creates six pages and stores them
 * in Global fields, but only General, Workout, AGPS and Firmware become tabs. Last, it gives
 * MKT16040Func the server paths for the firmware and AGPS files.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class Testing {

	public static void main(String[] args) {
		System.out.println(System.getProperty("java.io.tmpdir"));
		///////////////Create Frame////////////////////
		JFrame Mainframe = new JFrame("Acme GPS3 / GPSPod SDK1.0");
		Mainframe.setSize(new Dimension(720,600));
		Mainframe.setVisible(true);
		Mainframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
		//Location//
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Centers the frame using the 720x600 size set above; with maximum bounds of 1920x1040, x
		// is 600 and y is 220.
		int x = (ge.getMaximumWindowBounds().width-Mainframe.getWidth())/2;
		int y = (ge.getMaximumWindowBounds().height-Mainframe.getHeight())/2;
		Mainframe.setLocation(x, y);
		
		Mainframe.setResizable(false);
		/////////////Selection+Progress//////////////
		
		
		JTabbedPane Selection = new JTabbedPane();
		Mainframe.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx=1;
		// With this weight and the 1 below, extra height is split 6 to 1 between the tabs and the
		// status row.
		c.weighty = 6; // Important!!!!!!
		c.fill = GridBagConstraints.BOTH; /////////could change to other
		Mainframe.add(Selection,c);//got bgc	
		c.gridy = 1;
		c.weighty = 1; // Important!!!!!!
		JPanel ConPanel = new JPanel();
		Mainframe.add(ConPanel,c);//got bgc
		ConPanel.setLayout(new GridLayout(1,2));
		// These are static components in GPSdata, and a Swing component has only one parent, so
		// adding them here takes them out of any container that held them before.
		ConPanel.add(GPSdata.transferText);
		ConPanel.add(GPSdata.transferProgressBar);
		/////////////Independent Tab////////////////////
		
		Global.General = new GeneralPage();
		Global.AGPS = new AGPSPage();
		Global.Firmware = new FirmwarePage();
		Global.Setting = new SettingPage();
		Global.Workout = new WorkoutPage();
		Global.BLEUPdate = new BLEPage();
		
		////////////Build Tab/////////////
		Selection.add("General", Global.General);
		Selection.add("Workout", Global.Workout);
		Selection.add("AGPS", Global.AGPS);
		Selection.add("Firmware", Global.Firmware);
		
		MKT16040Func.SetFTPFWLocat("/Watch_FW/RIPC3/09059_DLES0_04.txt");
		MKT16040Func.SetFTPAGPSLocat("/AGPS/datetime.txt", "/AGPS/rtAssistance.bin");
	
	}
}
