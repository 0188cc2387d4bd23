/*
 * Backs a progress screen. Callers set the bar's fill fraction, its accent colour through a style
 * choice, and the main message text. On load, initialize fills in the version label, asks
 * ParentUIUtility to show the user button, and hides the image view.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.ParentUIUtility;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class ProgressBarController {
    @FXML
    private AnchorPane content;

    @FXML
    private ProgressBar pb = new ProgressBar();

    @FXML
    private Label messageLabel;

    @FXML
    private Label version;

    @FXML
    private ImageView imageView;

    public enum ProgressBarStyle {
        PROGRESS_BAR_RED, PROGRESS_BAR_BLUE
    }

    @FXML
    public void initialize() {
        version.setText("v3.2.3 Win64");
        ParentUIUtility.getSharedInstance().displayUserButton();
        imageView.setVisible(false);
    }

    /**
     * A value from 0 to 1 is the filled fraction; JavaFX shows a negative value as an
     * indeterminate bar.
     */
    public void setProgressBarProgress(double progressBarProgress) {
        pb.setProgress(progressBarProgress);
    }

    /**
     * The -fx-accent property colours the bar's fill. Each call replaces the node's whole inline
     * style, so the last style applied wins.
     */
    public void setProgressBarStyle(ProgressBarStyle style) {
        switch (style) {
            case PROGRESS_BAR_BLUE:
                pb.setStyle("-fx-accent: #0098d5;");
                break;
            case PROGRESS_BAR_RED:
                pb.setStyle("-fx-accent: #df1b00;");
        }
    }

    public void setMainMessageLabelText(String text) {
        messageLabel.setText(text);
    }
}
