package com.talviren.search.javafx;

import javafx.application.Application;

/**
 * Starts the app. A main class that itself extends Application fails when JavaFX is on the
 * classpath, so main lives here.
 */
public class Launcher {

	public static void main(String[] args) {
		Application.launch(SearchApplication.class, args);
	}
}
