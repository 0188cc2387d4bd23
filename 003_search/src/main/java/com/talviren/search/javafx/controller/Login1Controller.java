/*
 * Sets up the first login screen. It puts the main window's user and sync buttons into their
 * logged-out states, fills localised labels, and links sign-up to the web site. The brand button
 * only switches to the credential form. The Facebook button marks the UI busy and hands the login
 * to LoginUtility, passing the shared ParentUIUtility.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.LoginUtility;
import com.talviren.search.utilities.ParentUIUtility;

import java.io.IOException;

import javafx.application.HostServices;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class Login1Controller {

	@FXML
	private AnchorPane mainPane;
	@FXML
	public Hyperlink signUpLink;
	@FXML
	private Label logInMessageLabel;
	@FXML
	private Button manualLoginButton;
	@FXML
	private Label noAccountLabel;
	@FXML
	private Label loginTitleLabel;
	@FXML
	private Label version;

	@FXML
	public void initialize() {
		// Both main buttons are reset first, so the title bar matches this screen even when it is
		// reached after a logout.
		ParentUIUtility.getSharedInstance().mainController.changeUserButtonState(MainController.UserButtonState.LOGGED_OUT, "");
		ParentUIUtility.getSharedInstance().mainController.changeSyncButtonState(MainController.SyncButtonState.LOGGED_OUT);
		
		version.setText("v3.2.3 Win64");
		loginTitleLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginScreenLoginTitleText"));
		noAccountLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginScreenNoAccountLabelText"));
		signUpLink.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginScreenSignUpLinkText"));
		manualLoginButton.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginScreenManualLoginButtonText"));

		signUpLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
    			HostServices hostServices = ParentUIUtility.getSharedInstance().getHostServices();
    			hostServices.showDocument("https://gps.brand.example");
            }			
		});
	}

    /**
     * Only switches to the LOGIN_TALVIREN view; no login is attempted here.
     */
    public void clickLogInWithTalviRenButton(ActionEvent actionEvent) throws IOException {
		ParentUIUtility.getSharedInstance().setView(ParentUIUtility.View.LOGIN_TALVIREN);
    }

    /**
     * Busy is set before handing off. Clearing it is left to LoginUtility or the ParentUIUtility
     * passed in, as nothing here resets it.
     */
    public void clickLogInWithFacebook(ActionEvent actionEvent) throws IOException {
    	ParentUIUtility.getSharedInstance().setBusy(true);
    	LoginUtility.getSharedInstance().executeFacebookLogin(ParentUIUtility.getSharedInstance());
    }

}
