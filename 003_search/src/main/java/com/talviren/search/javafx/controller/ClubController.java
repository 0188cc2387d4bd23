/*
 * Drives the club pop-up window, which has three buttons. The first opens the club page and closes
 * the window. The second opens a regional membership page picked from the JVM's default time zone
 * and leaves the window open. The close button only dismisses the window. All links go through the
 * HostServices held by ParentUIUtility.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.ParentUIUtility;

import java.util.TimeZone;

import javafx.application.HostServices;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class ClubController {

	@FXML
	private AnchorPane mainPane;
	@FXML
	private Label titleLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Button cta1;
	@FXML
	private Button cta2;
	@FXML
	private Button close;

	@FXML
	public void initialize() {
		cta1.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
    			HostServices hostServices = ParentUIUtility.getSharedInstance().getHostServices();
    			hostServices.showDocument("https://gps.brand.example/#/club");
        		Stage stage = (Stage) close.getScene().getWindow();
        	    stage.close();
            }			
		});
        // Unlike cta1, this handler does not close the window.
        cta2.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                // The regional membership page is chosen from the default time zone
                TimeZone tz = TimeZone.getDefault();
                String id = tz.getID();
                // getDisplayName() uses the default locale, so the "Alaska" and "New Z" prefix
                // tests match only when that locale yields English names.
                String name = tz.getDisplayName();

                // isAUS is computed but not used; Australia is simply the final fallback.
                Boolean isAUS = id.startsWith("Australia/");
                // Example: "America/New_York" gives US. A zone whose English display name starts
                // with "Alaska" also counts as US.
                Boolean isUS = id.startsWith("America/") || name.startsWith("Alaska");
                Boolean isNewZeland = tz.getDisplayName().startsWith("New Z");
                
    			HostServices hostServices = ParentUIUtility.getSharedInstance().getHostServices();
    			// US is tested first, then NZ, and every other zone, such as "Europe/London", gets
    			// the Australian page. For example, "Pacific/Auckland", shown as "New Zealand
    			// Standard Time", opens the NZ page.
    			if (isUS) {
    				hostServices.showDocument("https://shop.brand.example/us/customer/membership/findoutmore");
    			}
    			else if (isNewZeland) {
    				hostServices.showDocument("https://shop.brand.example/nz/customer/membership/findoutmore");
    			}
    			else {
    				hostServices.showDocument("https://shop.brand.example/au/customer/membership/findoutmore");
    			}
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
