/*
 * Drives a club pop-up window with two buttons. The call-to-action button opens the club web page
 * in the browser through the shared HostServices and then closes the pop-up. The close button only
 * closes it.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.ParentUIUtility;

import javafx.application.HostServices;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class ClubAntavoController {

	@FXML
	private AnchorPane mainPane;
	@FXML
	private Label titleLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Button cta1;
	@FXML
	private Button close;

	@FXML
	public void initialize() {
		// Opening the page comes before closing the stage, so the browser is already launched when
		// the window goes away.
		cta1.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
    			HostServices hostServices = ParentUIUtility.getSharedInstance().getHostServices();
    			hostServices.showDocument("https://gps.brand.example/#/club");
        		// The stage is found through the close button's scene, which works for any button
        		// in the same window.
        		Stage stage = (Stage) close.getScene().getWindow();
        	    stage.close();
            }			
		});
        
        close.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
        		Stage stage = (Stage) close.getScene().getWindow();
        	    stage.close();
            }			
		});
	}
}
