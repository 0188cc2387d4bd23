/*
 * Sets up the credential login form. Enter in the password field and the login button both run one
 * login routine. That routine marks the UI busy and runs LoginUtility's manual login on a new
 * thread. Busy is then cleared on the FX thread, and the routine either updates the UI for the
 * signed-in user or shows a localised failure message. The Facebook button and sign-up link work
 * as on the first login screen.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.LoginUtility;
import com.talviren.search.utilities.ParentUIUtility;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class Login2Controller {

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
	private PasswordField passwordField;
	@FXML
	private TextField idField;
	@FXML
	private Label version;
	@FXML
	private Label logInFacebookMessageLabel;

	@FXML
	public void initialize() {
		idField.setPromptText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginFormEmailFieldPlaceholderText"));
		// Both fields are cleared each time the form loads, so earlier credentials are not shown
		// again.
		idField.setText("");
		passwordField.setPromptText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginFormPasswordFieldPlaceholderText"));
		passwordField.setText("");
		// Pressing Enter in the password field submits the form, just like the button.
		passwordField.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
            	loginWithTalviRen();
            }			
		});
		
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

    public void clickLogInWithTalviRenButton(ActionEvent actionEvent) {
    	loginWithTalviRen();
    }
	
	/**
	 * The login runs off the FX thread so the window stays responsive during the network call.
	 * Label and busy updates go back through Platform.runLater, because JavaFX controls may only
	 * be changed on the FX thread.
	 */
	private void loginWithTalviRen() {
    	ParentUIUtility.getSharedInstance().setBusy(true);
    	Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            		// If a user is already logged in, processManualLogin is skipped and the
            		// success path follows directly.
            		if (LoginUtility.getSharedInstance().loggedInUser == null) {
            			// Field text is read from the worker thread just before the call.
            			LoginUtility.getSharedInstance().processManualLogin(idField.getText(), passwordField.getText());
            		}
					// Busy is cleared in both outcomes, before success or failure is handled.
					Platform.runLater(new Runnable() {
						public void run() {
							ParentUIUtility.getSharedInstance().setBusy(false);					
			            }			
					});
                    // Success is judged only by whether loggedInUser is set after the attempt.
                    // updateUIAfterSuccessfulLogin is called directly on this worker thread.
                    if (LoginUtility.getSharedInstance().loggedInUser != null) {
                    	ParentUIUtility.getSharedInstance().updateUIAfterSuccessfulLogin();
                    } else {
						Platform.runLater(new Runnable() {
							public void run() {
								logInMessageLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLoginUnsuccessfulErrorMessageText"));
				            }			
						});
                    }
            }
    	});
    	thread.start();
	}

    public void clickLogInWithFacebook(ActionEvent actionEvent) {
    	ParentUIUtility.getSharedInstance().setBusy(true);
    	LoginUtility.getSharedInstance().executeFacebookLogin(ParentUIUtility.getSharedInstance());
    }
}
