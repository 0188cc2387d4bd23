/*
 * Timer task that sets SettingPage.today to the current time and writes it into both the date and
 * time spinners on each run.
 */
package com.gardenia.gpsmastersdk.coretesting;

import java.util.Date;
import java.util.TimerTask;

public class autoupdatetime extends TimerTask{
	@Override
	public void run(){
	   	 SettingPage.today = new Date();
	   	 SettingPage.dateSpinner.setValue(SettingPage.today);
	   	 SettingPage.timeSpinner.setValue(SettingPage.today);
	}
}
