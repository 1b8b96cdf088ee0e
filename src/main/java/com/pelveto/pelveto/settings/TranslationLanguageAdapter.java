/*
 * Lists, for the spinner on the settings screen, every supported language that forms a supported
 * dictionary pair with the device language. The source language is taken from the device locale
 * the first time it is needed and then cached. The list built from it is cached too.
 * setLanguageCode or reset clears both, and they are rebuilt on the next call to getCount, getItem
 * or getPosition. Display names come from string resources named after each code.
 */
package com.pelveto.pelveto.settings;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.offlineDictionaries.CopyNotificationServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TranslationLanguageAdapter extends BaseAdapter {
    private final Context context;
    private String languageCode;
    private List<String> translationLanguages;

    /**
     * Each pair is stored as two language codes joined together, which is the form isValidPair
     * looks up.
     */
    private final static Set<String> LANGUAGE_PAIRS = Collections.unmodifiableSet(new HashSet<String>(CopyNotificationServer.SUPPORTED_LANGUAGE_PAIRS));

    public TranslationLanguageAdapter(Context inContext) {
        super();
        this.context = inContext;
    }

    public Context getContext() {
        return this.context;
    }

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getLanguageCode() {
        if (this.languageCode == null) {
            // A device language without pairs searches as English, as CopyNotificationServer does.
            String theLanguage = Locale.getDefault().getLanguage();
            this.setLanguageCode(CopyNotificationServer.SUPPORTED_LANGUAGE_CODES.contains(theLanguage) ? theLanguage : "en");
        }
        return this.languageCode;
    }

    public void setLanguageCode(String inLanguage) {
        // Null always clears the cached list; an unchanged code keeps it, so repeated calls do not
        // rebuild it.
        if (inLanguage == null || !inLanguage.equals(this.languageCode)) {
            this.languageCode = inLanguage;
            this.setTranslationLanguages(null);
        }
    }

    public void reset() {
        this.setLanguageCode(null);
    }

    public List<String> getTranslationLanguages() {
        if (this.translationLanguages == null) {
            String theLanguage = this.getLanguageCode();
            List<String> theLanguages = new ArrayList<String>();
            for (String theCode : CopyNotificationServer.SUPPORTED_LANGUAGE_CODES) {
                // The device language itself is left out; the order follows
                // SUPPORTED_LANGUAGE_CODES.
                if (!theCode.equals(theLanguage) && this.isValidPair(theLanguage, theCode)) {
                    theLanguages.add(theCode);
                }
            }
            this.translationLanguages = Collections.unmodifiableList(theLanguages);
        }
        return this.translationLanguages;
    }

    private boolean isValidPair(String inFirstLanguage, String inSecondLanguage) {
        // Either order counts: for "en" and "de", "ende" or "deen" in the set makes the pair
        // valid.
        return (LANGUAGE_PAIRS.contains(inFirstLanguage + inSecondLanguage) || (LANGUAGE_PAIRS.contains(inSecondLanguage + inFirstLanguage)));
    }

    public void setTranslationLanguages(List<String> inTranslationLanguages) {
        this.translationLanguages = inTranslationLanguages;
    }

    @Override
    public int getCount() {
        return this.getTranslationLanguages().size();
    }

    public int getPosition(String inItem) {
        return this.getTranslationLanguages().indexOf(inItem);
    }

    @Override
    public String getItem(int inPosition) {
        return this.getTranslationLanguages().get(inPosition);
    }

    @Override
    public long getItemId(int inPosition) {
        return inPosition;
    }

    public String getLanguage(String inLanguageCode) {
        final Context theContext = this.getContext();
        final Resources theResources = theContext.getResources();
        final String thePackageName = theContext.getPackageName();
        // Looks up the string resource named "language_" followed by the code in this package.
        final int theId = theResources.getIdentifier("language_" + inLanguageCode, "string", thePackageName);
        String theString = theResources.getString(theId);
        String theLanguage = Locale.getDefault().getLanguage();
        // The name gets a suffix for some device languages: "i" for Polish, another fixed suffix
        // for Russian.
        if ("pl".equals(theLanguage)) {
            theString += "i";
        } else if ("ru".equals(theLanguage)) {
            theString += "\u0438\u0439";
        }
        return theString;
    }

    public String getLanguage(int inPosition) {
        final String theLanguageCode = this.getItem(inPosition);
        return this.getLanguage(theLanguageCode);
    }

    @Override
    public View getView(int inPosition, View inView, ViewGroup inParent) {
        String theLanguage = this.getLanguage(inPosition);
        TextView theView;
        // Reuses the recycled view when it is a TextView, and inflates spinner_item otherwise.
        if (inView instanceof TextView) {
            theView = (TextView) inView;
        } else {
            theView = (TextView) this.getLayoutInflater().inflate(R.layout.spinner_item, inParent, false);
        }
        theView.setText(theLanguage);
        return theView;
    }
}
