/*
 * Sets up the logged-in home screen. It shows the version, tells the parent UI to show the user
 * button, and queues a check that may open the club pop-up. Pressing the image opens the surf list
 * through ParentUIUtility.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.ClubUtility;
import com.talviren.search.utilities.ParentUIUtility;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoggedInController {
	@FXML private ImageView viewSurfsImageView;
    @FXML private Label viewSurfsButtonLabel;
	@FXML private Label version;

	@FXML
	public void initialize() {
	    version.setText("v3.2.3 Win64");
		
	    // The parent UI's user button is refreshed to reflect the logged-in state.
	    ParentUIUtility.getSharedInstance().displayUserButton();
	    
        // The pop-up check is deferred with runLater, so it runs on the FX thread after initialize
        // returns and the screen has loaded.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            	try {
            		// The "logbook" context is checked, and the pop-up opens only when a non-empty
            		// result comes back. Null or "" skips it.
            		String show = ClubUtility.getSharedInstance().checkPopup("logbook");
            		if (show != null && !show.isEmpty()) {
            			System.out.println("Avento club: " + show);

                        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/club.fxml"));

                        Scene scene;
                        // The pop-up is 1038 by 327 with a transparent fill and a transparent
                        // stage style, so only the FXML content is visible, without window
                        // decorations.
                        scene = new Scene(fxmlLoader.load(), 1038, 327);
                        scene.setFill(Color.TRANSPARENT);

                        Stage stage = new Stage();
                        stage.initStyle(StageStyle.TRANSPARENT);
                        stage.setScene(scene);
                        stage.show();
            		}
            	} catch (IOException e) {
            		System.out.println("IOException: " + e.getMessage());
            	} catch (Exception e) {
            		System.out.println("Exception: " + e.getMessage());
            	}
            }
        });
	    
	    
        // A mouse press, rather than a full click, triggers navigation to the surf list.
        viewSurfsImageView.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent evt) {
            	ParentUIUtility.getSharedInstance().showMySurfs();
            }
        });

	}
}
