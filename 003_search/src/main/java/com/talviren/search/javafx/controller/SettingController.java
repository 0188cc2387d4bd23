/*
 * Backs the settings screen, whose language combo box offers a single English entry. initialize
 * queues setLanguage, which localises the labels, refreshes the main controller and selects the
 * English entry. A listener on the combo's selection sets the English locale when that entry is
 * chosen. When the value changes from an earlier non-null value, the listener also relabels the
 * screen, reloads the current view and retitles the window.
 */
package com.talviren.search.javafx.controller;

import com.talviren.search.utilities.LocalisationUtility;
import com.talviren.search.utilities.ParentUIUtility;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class SettingController {
    @FXML
    private ComboBox<String> languageComboBox;

    @FXML
    private AnchorPane content;

    @FXML
    private Label settingLabel;

    @FXML
    private Label languageLabel;

    @FXML
    private Label version;

    private ChangeListener<String> changeListener;

    private ResourceBundle bundle;

    @FXML
    public void initialize() {
        version.setText("v3.2.3 Win64");

        // setLanguage only queues its work, so the listener registered below is already in place
        // when the English value is first selected.
        setLanguage();

        changeListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Compares against the English label in the current language, so the match holds
                // only while the lookup returns the same string that was put in the combo.
                if(newValue.equals(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationEnglishDropdownText"))) {
                    LocalisationUtility.getSharedInstance().setLanguage("en", "AU");
                }

                // On the first selection the old value is null: the null-to-English change only
                // sets the locale and skips the reload. A later switch, say from an English label
                // to a different one, rebuilds the view.
                if (!newValue.equals(oldValue) && oldValue != null) {
                    setLanguage();
                    // Reloading CurrentView makes its controller run initialize again with the new
                    // locale's strings.
                    ParentUIUtility.getSharedInstance().setView(ParentUIUtility.getSharedInstance().CurrentView);

                    ParentUIUtility.getSharedInstance().getStage().setTitle(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationMainScreenWindowTitleText"));
                }
            }
        };

        languageComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
    }

    private void setLanguage() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                settingLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationSettingsScreenTitleText"));
                languageLabel.setText(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationLanguageDropdownText"));

                // Also relabels the main bar's help and sync buttons, which sit outside this
                // screen.
                ParentUIUtility.getSharedInstance().mainController.refreshMainControllerState();

                // Adds the English entry on each run, then selects it. That selection goes through
                // changeListener.
                languageComboBox.getItems().addAll(
                        LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationEnglishDropdownText")
                );

                languageComboBox.setValue(LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationEnglishDropdownText"));
            }
        });
    }
}
