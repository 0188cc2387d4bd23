/*
 * Builds the watch settings panel: read-only device details, profile controls, Set and Get
 * buttons, and a date and time row with a Set Time button. Get asks MKT16040Func.GetSetting for
 * the device values and starts a timer whose setsettings task waits for GPSdata.changed, copies
 * the values into the controls, clears the flag and stops its timer. Set reads every control,
 * passes each value to MKT16040Func and then calls SetSetting. The spinners and text fields are
 * static, so every instance shares them, and a daemon timer resets both spinners to the current
 * time every second.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DateEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.TitledBorder;

public class SettingPage extends JPanel{

	private JTable HRzoneTable;
	public Timer timer;
	public JLabel[] row=new JLabel[9];
	public JComboBox[] row2=new JComboBox[9];
	public static JSpinner dateSpinner,timeSpinner;
	public static JTextField WText=null;
	public static JTextField BText=null;
	public static JTextField HRLText,HRHText,HIDText,USText,EXPText;
	public static Date today;
	public Timer timer2;
	public SettingPage()
	{
		initComponent();
	}
	public void initComponent()
	{
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill=GridBagConstraints.BOTH;
		c.weightx=1;
		c.weighty=1;
		c.gridx=0;
		c.gridy=0;		
		JPanel uleft = new JPanel();
		JPanel uright = new JPanel();
		JPanel UpPanel =new JPanel();
		UpPanel.setLayout(new GridLayout(1,2));
		UpPanel.add(uleft);
		UpPanel.add(uright);
		///Add labels in 2 layout//////
		uleft.setLayout(new GridLayout(15,2));
		row[0] =new JLabel("Distance Unit");
		row[1] =new JLabel("Time Format");
		row[2] =new JLabel("Watch Language");
		row[3] =new JLabel("Time Zone");
		row[4] =new JLabel("Weight (KG)");
		row[5] =new JLabel("Gender");
		row[6] =new JLabel("Birthday(YYYY/MM/DD)");
		row[7] =new JLabel("KeyTone");
	
		metric= new JLabel("Speed / Distance Unit");
		String ro0[] = new String[] {"Metric","Imperial"};
		String ro1[] = new String[] {"24Hr","12Hr"};
		String ro2[] = new String[] {"English","Italian","German","French","Spanish"};
		// Offsets run from -12:00 to +12:00 in half-hour steps, with a final "By Long." entry, 50
		// in all. The selected index, not the text, goes to setTimeZone and comes back from
		// getusersetting(5), so the order must not change.
		String ro3[] = new String[] {"-12:00","-11:30","-11:00","-10:30","-10:00","-09:30","-09:00","-08:30","-08:00","-07:30","-07:00","-06:30","-06:00","-05:30","-05:00","-04:30","-04:00","-03:30","-03:00","-02:30","-02:00","-01:30","-01:00","-00:30","-00:00","+00:30","+01:00","+01:30","+02:00","+02:30"
				,"+03:00","+03:30","+04:00","+04:30","+05:00","+05:30","+06:00","+06:30","+07:00","+07:30","+08:00","+08:30","+09:00","+09:30","+10:00","+10:30","+11:00","+11:30","+12:00","By Long.",};
		String ro5[] = new String[] {"Male","Female"};
		String ro7[] = new String[] {"On","Off"};
		
		
		String newro1[] = new String[] {"True","False"};
		String newro2[] = new String[] {"DDMM","MMDD"};
		String newro3[] = new String[] {"Inverted","Normal"};
		
		dstBox= new JComboBox(newro1);
		dateFormatBox= new JComboBox(newro2);
		contrastBox=new JComboBox(newro3);
		
		
		// Indices 4 and 6 stay null; the layout loop below puts WText and BText in those rows
		// instead.
		row2[0]=new JComboBox(ro0);
		row2[1]=new JComboBox(ro1);
		row2[2]=new JComboBox(ro2);
		row2[3]=new JComboBox(ro3);	
		row2[5]=new JComboBox(ro5);
		row2[7]=new JComboBox(ro7);
		
		// Disabled boxes still take part in Set and Get: the Set handler reads their indices and
		// setsettings writes them.
		row2[2].setEnabled(false);
		row2[3].setEnabled(false);
		row2[5].setEnabled(false);
		row2[7].setEnabled(false);
		WText=new JTextField();	
		BText=new JTextField("YYYY/MM/DD");
		
		JLabel hwid=new JLabel("Hardware ID");
		JLabel watchusage=new JLabel("Memory usage");
		JLabel AGPSdate=new JLabel("Expired date of AGPS");
		HIDText=new JTextField();
		USText=new JTextField();
		EXPText=new JTextField();
		HIDText.setEditable(false);
		USText.setEditable(false);
		EXPText.setEditable(false);
		
		uleft.add(hwid);
		uleft.add(HIDText);
		uleft.add(watchusage);
		uleft.add(USText);
		uleft.add(AGPSdate);
		uleft.add(EXPText);
		
		dstLabel = new JLabel("DST");
		dateFormatLabel = new JLabel("Date Format");
		contrastLabel = new JLabel("LCD Contrast");
		
		uleft.add(dstLabel);
		uleft.add(dstBox);
		uleft.add(dateFormatLabel);
		uleft.add(dateFormatBox);
		uleft.add(contrastLabel);
		uleft.add(contrastBox);
		
		// Adds the eight profile rows in order, pairing each label with its combo box except
		// weight and birthday, which use text fields.
		for(int i=0;i<8;i++){
			uleft.add(row[i]);
			if(i==4){
				uleft.add(WText);
			}
			else if(i==6){
				uleft.add(BText);
			}
			else{
				uleft.add(row2[i]);
			}
		}
		uright.setLayout(new GridLayout(2,1));
		
		JPanel control=new JPanel();
		control.setLayout(new GridLayout(1,2));
		JButton set = new JButton("Set");
		JButton get = new JButton("Get");
		control.add(set);
		control.add(get);
		uright.add(control);
		get.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				MKT16040Func.GetSetting();
				// Polls every 500 ms after a 1 s delay. setsettings cancels its timer once
				// GPSdata.changed is set.
				timer2 = new Timer();
		        timer2.schedule(new setsettings(), 1000 , 500);
			}
		});
		
		this.add(UpPanel,c);
		
		JPanel Time = new JPanel();
		Time.setLayout(new GridLayout(1,3));
		today = new Date();
		// Null bounds leave the dates unlimited; the arrows step by year here and by hour in the
		// time spinner.
		dateSpinner=new JSpinner(new SpinnerDateModel(today,null,null,Calendar.YEAR));
		DateEditor de=new DateEditor(dateSpinner,"   yyyy / MM / dd   ");
		dateSpinner.setEditor(de);
	
		timeSpinner = new JSpinner(new SpinnerDateModel(today,null,null,Calendar.HOUR_OF_DAY));
		// The hh and a pattern shows 12-hour time with an AM/PM marker, whatever the Time Format
		// box says.
		DateEditor de2=new DateEditor(timeSpinner,"a hh : mm : ss  ");
		timeSpinner.setEditor(de2);
		
		JButton setdate = new JButton("Set Time");
		Time.add(dateSpinner);
		Time.add(timeSpinner);		
		Time.add(setdate);
		
		TitledBorder titled = new TitledBorder("Date Time");
		Time.setBorder(titled);
				
		c.gridy=1;
		this.add(Time, c);
		setdate.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
							MKT16040Func.SetDateTime();
			}
		});
		
		set.addActionListener(new ActionListener(){	
			public void actionPerformed(ActionEvent e)
			{
					// Write indices for setprofilesetting are 3 key tone, 1 gender, 0 time format,
					// 4 DST, 5 date format and 6 contrast, and index 0 in each box sends true.
					// These differ from the getusersetting indices read in setsettings, so both
					// must change together.
					if(row2[7].getSelectedIndex()==0)
					{
						MKT16040Func.setprofilesetting(3, true);
					}
					else 
					{
						MKT16040Func.setprofilesetting(3, false);
					}
					if(row2[5].getSelectedIndex()==0)
					{
						MKT16040Func.setprofilesetting(1, true);
					}
					else 
					{
						MKT16040Func.setprofilesetting(1, false);
					}
					if(row2[1].getSelectedIndex()==0)
					{
						MKT16040Func.setprofilesetting(0, true);
					}
					else 
					{
						MKT16040Func.setprofilesetting(0, false);
					}
					if(row2[0].getSelectedIndex()==0)
					{
						MKT16040Func.setmetric(0);
					}
					else 
					{
						MKT16040Func.setmetric(1);
					}
					if(dstBox.getSelectedIndex()==0)
					{
						MKT16040Func.setprofilesetting(4, true);
					}
					else 
					{
						MKT16040Func.setprofilesetting(4, false);
					}
					if(dateFormatBox.getSelectedIndex()==0)
					{
						MKT16040Func.setprofilesetting(5, true);
					}
					else 
					{
						MKT16040Func.setprofilesetting(5, false);
					}
					if(contrastBox.getSelectedIndex()==0)
					{
						MKT16040Func.setprofilesetting(6, true);
					}
					else 
					{
						MKT16040Func.setprofilesetting(6, false);
					}
					
					
					MKT16040Func.setTimeZone(row2[3].getSelectedIndex());
					MKT16040Func.setLanguage(row2[2].getSelectedIndex());
					// The birthday must be three slash-separated integers; for example
					// "1990/05/20" gives 1990, 5, 20. Any other text, such as the initial
					// "YYYY/MM/DD" or a weight with decimals, makes the parsing throw, and the
					// handler stops before SetSetting.
					String[] birthday = BText.getText().split("/");
					MKT16040Func.setbirthday(Integer.valueOf(birthday[0]), Integer.valueOf(birthday[1]), Integer.valueOf(birthday[2]));
					MKT16040Func.setuserweight(Integer.valueOf(WText.getText()));
					MKT16040Func.SetSetting();
					// Relabels the weight row from the unit that getusersetting(3) reports after
					// the write.
					if(MKT16040Func.getusersetting(3).equals("Metric"))row[4].setText("Weight (KG)");
					else row[4].setText("Weight (lb)");
			}
		});
		// Keeps the date and time spinners on the current time
		class  autoupdatetime extends TimerTask {
			/**
			 * Both spinners get the same instant: one shows its date part and the other its time
			 * part, so any edit is overwritten within a second.
			 */
			public void run() {
			Date check =new Date();
			
			dateSpinner.setValue(check);
			timeSpinner.setValue(check);
			}
		}
		Timer timer3 = new Timer(true);
		// The timer is local, so nothing else holds a reference to cancel it; as a daemon it does not keep the JVM running.
		timer3.schedule(new autoupdatetime(),0, 1000);
	}
	
	/**
	 * Poll task started by Get. Each run does nothing until GPSdata.changed is true, so the timer
	 * keeps firing until the device values have arrived.
	 */
	public class setsettings extends TimerTask {
		private final Timer own = timer2; // the timer this task runs on; a later Get replaces the field
		public void run() {
			if(GPSdata.changed==true){
			// Read indices differ from the Set ones: 4 key tone ("Mute" selects Off), 0 gender, 1
			// time format, 3 unit, 7 DST, 8 date format and 9 contrast.
			if(MKT16040Func.getusersetting(4).equals("Mute"))row2[7].setSelectedIndex(1);
			else row2[7].setSelectedIndex(0);
			if(MKT16040Func.getusersetting(0).equals("Male"))row2[5].setSelectedIndex(0);
			else row2[5].setSelectedIndex(1);
			if(MKT16040Func.getusersetting(1).equals("24HR setting"))row2[1].setSelectedIndex(0);
			else row2[1].setSelectedIndex(1);
			if(MKT16040Func.getusersetting(3).equals("Metric"))row2[0].setSelectedIndex(0);
			else row2[0].setSelectedIndex(1);
			if(MKT16040Func.getusersetting(7).equals("True"))dstBox.setSelectedIndex(0);
			else dstBox.setSelectedIndex(1);
			if(MKT16040Func.getusersetting(8).equals("DDMM"))dateFormatBox.setSelectedIndex(0);
			else dateFormatBox.setSelectedIndex(1);
			if(MKT16040Func.getusersetting(9).equals("Inverted"))contrastBox.setSelectedIndex(0);
			else contrastBox.setSelectedIndex(1);
			// The value from getLanguage is used directly as an index into the five-language list.
			row2[2].setSelectedIndex(MKT16040Func.getLanguage());
			BText.setText(MKT16040Func.getusersetting(2));//get birthday 
			WText.setText(MKT16040Func.getusersetting(6));//get weight 
			if(MKT16040Func.getusersetting(3).equals("Metric"))row[4].setText("Weight (KG)");
			else row[4].setText("Weight (lb)");
			
			// Allows at most one decimal place, so 37.46 becomes "37.5" and then "37.5%".
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			HIDText.setText(MKT16040Func.gethardwareID());
			
			USText.setText(String.valueOf(nf.format(MKT16040Func.getwatchusage()))+"%");
			
			EXPText.setText(MKT16040Func.getAGPSExp());
			
			// The stored zone must parse as an integer from 0 to 49. Otherwise this throws before
			// the flag is cleared, java.util.Timer ends its thread, and GPSdata.changed stays set.
			row2[3].setSelectedIndex(Integer.valueOf(MKT16040Func.getusersetting(5)));
			// Clearing the flag first makes the next Get wait for fresh data, and cancelling own
			// rather than timer2 leaves running any poller started by a later Get.
			GPSdata.changed=false;
							own.cancel();
			}
		}
	}
	
	public JLabel metric;
	public JLabel dstLabel,dateFormatLabel,contrastLabel;
	/**
	 * Extra profile boxes that setsettings writes and the Set handler reads; index 0 is the true
	 * value.
	 */
	public JComboBox dstBox,dateFormatBox,contrastBox;
	public JComboBox HRbox;
}
