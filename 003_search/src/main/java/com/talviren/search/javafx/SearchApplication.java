package com.talviren.search.javafx;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.ParentUIUtility;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * The desktop app. ParentUIUtility is first touched here, on the JavaFX thread: its constructor
 * queues the main panel, which builds the scene and shows the stage once start returns.
 */
public class SearchApplication extends Application {

	@Override
	public void start(Stage primaryStage) {
		LocalisationUtility.setSharedInstance("en", "AU");
		primaryStage.setTitle(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationMainScreenWindowTitleText"));
		ParentUIUtility.getSharedInstance().setStage(primaryStage);
		ParentUIUtility.getSharedInstance().setHostServices(getHostServices());
	}

	@Override
	public void stop() {
		// Timers that outlive the window would keep the JVM running.
		System.exit(0);
	}
}
