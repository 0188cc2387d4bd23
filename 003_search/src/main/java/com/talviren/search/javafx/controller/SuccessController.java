/*
 * Backs the completion screen. It has three sections (surfs, firmware and AGPS), each with message
 * label lines and a tick image, plus an image that acts as a View My Surfs button. Other code
 * fills the screen through the setters; the screen does no work of its own beyond loading.
 * initialize fills in the version label, asks ParentUIUtility to show the user button, and wires a
 * mouse press on the image to show the surfs.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.ParentUIUtility;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class SuccessController {
    @FXML
    private Label surfMessageLabel1;

    @FXML
    private Label surfMessageLabel2;

    @FXML
    private Label agpsMessageLabel;

    @FXML
    private Label firmwareMessageLabel1;

    @FXML
    private Label firmwareMessageLabel2;

    @FXML
    private Label firmwareMessageLabel3;

    @FXML
    private Label imageLabel;

    @FXML
    private Label version;

    @FXML
    private ImageView tickFirmImageView;

    @FXML
    private ImageView tickSurfImageView;

    @FXML
    private ImageView tickAgpsImageView;

    @FXML
    private ImageView viewMySurfs;

    @FXML
    public void initialize() {
        version.setText("v3.2.3 Win64");
        ParentUIUtility.getSharedInstance().displayUserButton();

        // Runs on mouse press rather than on click; the handler is attached even before
        // setUpViewSurfImage gives the view an image.
        viewMySurfs.setOnMousePressed(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent evt) {
                ParentUIUtility.getSharedInstance().showMySurfs();
            }
        });
    }

    public void setSurfMessageText(String text, Integer lineNumber) {
        switch (lineNumber) {
            case 1:
                surfMessageLabel1.setText(text);
                break;
            case 2:
                surfMessageLabel2.setText(text);
                break;
        }
    }

    public void setFirmwareMessageText(String text, Integer lineNumber) {
        switch (lineNumber) {
            case 1:
                firmwareMessageLabel1.setText(text);
                break;
            case 2:
                firmwareMessageLabel2.setText(text);
                break;
            case 3:
                firmwareMessageLabel3.setText(text);
                break;
        }
    }

    public void setAGPSMessageText(String text) {
        agpsMessageLabel.setText(text);
    }

    public void setCompleteSurfTickVisible(boolean visible) {
        tickSurfImageView.setVisible(visible);
    }

    public void setCompleteFirmwareTickVisible(boolean visible) {
        tickFirmImageView.setVisible(visible);
    }

    public void setCompleteAGPSTickVisible(boolean visible) {
        tickAgpsImageView.setVisible(visible);
    }

    /**
     * Sizes the button image to 120 by 120 and loads it from the classpath root. It also sets the
     * caption's localised text, so the button only looks complete after this call.
     */
    public void setUpViewSurfImage() {
        viewMySurfs.setFitHeight(120);
        viewMySurfs.setFitWidth(120);

        viewMySurfs.setImage(new Image("/image/btn_view_surfs.png"));
        imageLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationCompleteScreenViewMySurfsButtonText"));
    }
}
