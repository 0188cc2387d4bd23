/*
 * Sets up the "connect your watch" screen, filling its version label and its two prompt labels
 * with localised text from LocalisationUtility.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class ConnectWatchController {
	
	@FXML private AnchorPane mainPane;
	@FXML public Label connectLabel;
	@FXML public Label yourWatchLabel;
	@FXML private Label version;

	@FXML
	public void initialize() {
	    version.setText("v3.2.3 Win64");
	    // The keys are looked up through the shared LocalisationUtility, so the text follows its
	    // current language.
	    connectLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationConnectWatchScreenConnectLabelText"));
	    yourWatchLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationConnectWatchScreenYourWatchLabelText"));
	}
}
