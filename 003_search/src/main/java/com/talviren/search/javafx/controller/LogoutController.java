/*
 * Runs a logout as soon as the logout screen loads. It clears the session in LoginUtility, stops
 * the watch connection timer and refreshes the user button, then waits for the login image to be
 * pressed to return to the login view.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.LoginUtility;
import com.talviren.search.utilities.ParentUIUtility;
import com.talviren.search.utilities.WatchConnectionUtility;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class LogoutController {
	@FXML private AnchorPane mainPane;
	@FXML private ImageView loginImageView;
	@FXML private Label loginTextLabel;
	@FXML private Label version;

	@FXML
	public void initialize() {
	    version.setText("v3.2.3 Win64");
	    loginTextLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLogoutScreenLoginLabelText"));
	    
	    // The session is cleared before the user button is refreshed, so the button reflects the
	    // logged-out state. The timer is stopped so no watch checks run for the departed user.
	    LoginUtility.getSharedInstance().logout();
        WatchConnectionUtility.getSharedInstance().cancelConnectionTimer();
        ParentUIUtility.getSharedInstance().displayUserButton();

        // A mouse press on the image goes back to the first login view.
        loginImageView.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent evt) {
	        	ParentUIUtility.getSharedInstance().setView(ParentUIUtility.View.LOGIN);
            }
        });
	}
}
