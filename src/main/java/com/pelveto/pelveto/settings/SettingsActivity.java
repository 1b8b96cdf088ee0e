/*
 * Presents the app's settings screen and writes each change straight to AppSettings. onCreate
 * finds the widgets, attaches listeners and then fills the widgets from the stored settings.
 * Changes to the translation service either ask for the overlay permission through
 * TranslationServiceDescriptionActivity or call TranslationService.updateService. onActivityResult
 * starts the service when that permission request returns. onResume rebuilds the language list for
 * the current device locale. onPause passes the resulting TranslationMode to TranslationService,
 * so the service picks up the changes when the user leaves the screen.
 */
package com.pelveto.pelveto.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.translationService.TranslationMode;
import com.pelveto.pelveto.translationService.TranslationService;
import com.pelveto.pelveto.translationService.TranslationServiceDescriptionActivity;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Online, offline and auto buttons, in this order; the order must match the declaration order
     * of AppSettings.ConnectionMode, because index i is paired with values()[i].
     */
    private RadioButton[] connectionModeButtons;
    private CheckBox checkClipboardButton;
    private CheckBox translationServiceCheckBox;
    private CheckBox reverseTranslationCheckBox;
    /**
     * Supplies the target languages shown in translationLanguageSpinner; it is also read on its
     * own when only one language exists and the spinner is hidden.
     */
    private TranslationLanguageAdapter translationLanguageAdapter;
    private Spinner translationLanguageSpinner;
    private TextView translationLanguageTextView;
    /**
     * Container for the language picker; it is shown only while reverseTranslationCheckBox is
     * checked.
     */
    private View translationLanguageView;


    @Override
    protected void onCreate(@Nullable Bundle inBundle) {
        super.onCreate(inBundle);
        setContentView(R.layout.settings_activity);

        connectionModeButtons = new RadioButton[]{(RadioButton) findViewById(R.id.connectionmode_online),
                (RadioButton) findViewById(R.id.connectionmode_offline),
                (RadioButton) findViewById(R.id.connectionmode_auto)};
        checkClipboardButton = (CheckBox) findViewById(R.id.settings_check_use_clipboard);
        translationServiceCheckBox = (CheckBox) findViewById(R.id.search_service_permission);
        reverseTranslationCheckBox = (CheckBox) findViewById(R.id.reverse_search_service_permission);
        translationLanguageView = findViewById(R.id.translation_language);

        for (int i = 0; i < connectionModeButtons.length; i++) {
            final AppSettings.ConnectionMode theMode = AppSettings.ConnectionMode.values()[i];
            RadioButton theButton = connectionModeButtons[i];
            // The tag holds the mode so updateConnectionModeButtons can match buttons against the
            // stored mode by identity.
            theButton.setTag(theMode);
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    AppSettings.setConnectionMode(theMode);
                    // Checks only the matching button, so the three buttons act as one group even
                    // if the layout does not group them.
                    updateConnectionModeButtons();
                }
            });
        }

        checkClipboardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View inView) {
                AppSettings.setUseClipboard(checkClipboardButton.isChecked());
            }
        });
        translationServiceCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View inView) {
                setAllowTranslationService(translationServiceCheckBox.isChecked());
            }
        });
        reverseTranslationCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View inView) {
                // Saves the chosen language, or null when unchecked, and shows or hides the picker
                // to match.
                updateTranslationLanguage();
            }
        });

        translationLanguageAdapter = new TranslationLanguageAdapter(SettingsActivity.this);
        translationLanguageSpinner = (Spinner) this.findViewById(R.id.translation_language_spinner);
        translationLanguageSpinner.setAdapter(translationLanguageAdapter);
        translationLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> inAdapterView, View inView, int inPosition, long inId) {
                String theCode = SettingsActivity.this.getTranslationLanguageAdapter().getItem(inPosition);
                // A selection is stored only while reverse translation is on; otherwise the stored
                // language stays null, which means the feature is off.
                if (reverseTranslationCheckBox.isChecked())
                    AppSettings.setTranslationServiceLanguage(theCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> inParentView) {
                AppSettings.setTranslationServiceLanguage(null);
            }
        });
        translationLanguageTextView = (TextView) findViewById(R.id.static_service_translation_language);

        // These run after every listener is attached, so the widgets start out showing the saved
        // settings.
        updateConnectionModeButtons();
        updateCheckClipboardButton();
        updateTranslationServiceCheckBoxes();
        updateTranslationLanguageSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forgets the cached locale and language list, so a change to the device language made
        // while away gives a fresh list.
        if (this.getTranslationLanguageAdapter() != null)
            this.getTranslationLanguageAdapter().reset();
        updateTranslationServiceCheckBoxes();
        updateTranslationLanguageSelection();
        PelvetoApplication.trackActivityView("SettingsActivity");
    }

    @Override
    protected void onPause() {
        // Builds the mode from the settings as they stand now, so every change made on this screen
        // takes effect when it is left.
        TranslationMode theMode = AppSettings.newTranslationMode();
        TranslationService.setTranslationMode(theMode);
        super.onPause();
    }

    public Spinner getTranslationLanguageSpinner() {
        return this.translationLanguageSpinner;
    }

    public TranslationLanguageAdapter getTranslationLanguageAdapter() {
        return this.translationLanguageAdapter;
    }

    protected void setAllowTranslationService(boolean inIsChecked) {
        // The flag is saved before the permission request, so it is already stored if the
        // permission is granted.
        AppSettings.setAllowsDisplayTranslations(inIsChecked);
        if (inIsChecked) {
            TranslationServiceDescriptionActivity.requestPermission(this);
        } else {
            TranslationService.updateService(this);
        }
    }

    protected void setTranslationLanguage(String inLanguage) {
        AppSettings.setTranslationServiceLanguage(inLanguage);
        // Null turns reverse translation off, so the service is only refreshed; a real language
        // needs the overlay permission and asks for it if missing.
        if (inLanguage == null) {
            TranslationService.updateService(this);
        } else if (!TranslationService.hasPermission()) {
            TranslationServiceDescriptionActivity.requestPermission(this);
        }
    }

    protected void updateConnectionModeButtons() {
        final AppSettings.ConnectionMode theMode = AppSettings.getConnectionMode();
        for (RadioButton theButton : connectionModeButtons) {
            theButton.setChecked(theMode == theButton.getTag());
        }

    }

    protected void updateCheckClipboardButton() {
        checkClipboardButton.setChecked(AppSettings.getUseClipboard());
    }

    protected void updateTranslationLanguage() {
        if (this.reverseTranslationCheckBox.isChecked()) {
            String theLanguage = this.getSelectedLanguage();
            this.setTranslationLanguage(theLanguage);
            this.translationLanguageView.setVisibility(View.VISIBLE);
        } else {
            this.setTranslationLanguage(null);
            this.translationLanguageView.setVisibility(View.GONE);
        }
    }

    protected String getSelectedLanguage() {
        final TranslationLanguageAdapter theAdapter = this.getTranslationLanguageAdapter();
        // With a single language the spinner is hidden (see updateTranslationLanguageSelection),
        // so position 0 is used instead of the spinner's selection.
        int thePosition = theAdapter.getCount() == 1 ? 0 : translationLanguageSpinner.getSelectedItemPosition();
        String theCode = theAdapter.getItem(thePosition);
        return theCode;
    }

    protected void updateTranslationLanguageSelection() {
        final TranslationLanguageAdapter theAdapter = this.getTranslationLanguageAdapter();
        // One choice gets a plain label instead of a spinner; for example, a list holding only one
        // code shows that language's name as text.
        if (theAdapter.getCount() == 1) {
            translationLanguageSpinner.setVisibility(View.GONE);
            translationLanguageTextView.setVisibility(View.VISIBLE);
            translationLanguageTextView.setText(theAdapter.getLanguage(0));
        } else {
            translationLanguageSpinner.setVisibility(View.VISIBLE);
            translationLanguageTextView.setVisibility(View.GONE);
        }
    }

    protected void updateTranslationServiceCheckBoxes() {
        boolean thePermissionFlag = TranslationService.hasPermission();
        String theLanguage = AppSettings.getTranslationServiceLanguage();
        // Reverse translation counts as on only when a language is stored and the permission is
        // held; losing the permission unchecks it on the next update.
        boolean theReversedFlag = (theLanguage != null) && thePermissionFlag;
        if (theLanguage == null) {
            theLanguage = AppSettings.getDefaultTranslationServiceLanguage();
        }
        // The default language only places the spinner; it is not saved. indexOf gives -1 for a
        // code missing from the list, and Math.max turns that into the first entry.
        int thePosition = this.getTranslationLanguageAdapter().getPosition(theLanguage);
        // Shown as checked only if the setting is on and the permission is still held.
        this.translationServiceCheckBox.setChecked(AppSettings.getAllowsDisplayTranslations() && thePermissionFlag);
        this.reverseTranslationCheckBox.setChecked(theReversedFlag);
        this.getTranslationLanguageSpinner().setSelection(Math.max(thePosition, 0));
        this.translationLanguageView.setVisibility(theReversedFlag ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        // The result code is not checked; the service is started once the overlay permission
        // screen returns, whatever the user chose.
        switch (inRequestCode) {
            case TranslationService.OVERLAY_PERMISSION:
                TranslationService.startService(this);
                break;
        }
    }
}
