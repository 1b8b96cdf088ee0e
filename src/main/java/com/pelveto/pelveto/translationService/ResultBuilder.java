package com.pelveto.pelveto.translationService;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.offlineDictionaries.CopyNotificationServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the entries CopyNotificationServer found into the overlay's rows, one row per cluster:
 * the lemma, its word type and as many translations as fit into the width of the text view.
 * An entry is {"language":"de","clusters":[{"lemma":"Haus","wordtype":"noun","translations":["house","home"]}]};
 * "wordtype" and "translations" may be missing.
 */
public class ResultBuilder {

	private final TranslationService service;
	private final TextView textView;
	private String languagePair;

	public ResultBuilder(TranslationService inService, TextView inTextView) {
		service = inService;
		textView = inTextView;
	}

	/**
	 * The dictionary of the first entry, made of its language and the other language of the
	 * search: the device language, or the translation language when the entry is in the device
	 * language. Null before createResult, or when there is no other language.
	 */
	public String getLanguagePair() {
		return languagePair;
	}

	public Spannable[] createResult(JSONArray inArray) {
		List<Spannable> theRows = new ArrayList<>();
		int theLength = inArray.length();

		languagePair = null;
		for (int i = 0; i < theLength; i++) {
			JSONObject theEntry = inArray.optJSONObject(i);
			JSONArray theClusters = theEntry.optJSONArray("clusters");

			if (languagePair == null) {
				languagePair = findLanguagePair(theEntry.optString("language"));
			}
			if (theClusters != null) {
				for (int j = 0; j < theClusters.length(); j++) {
					JSONObject theCluster = theClusters.optJSONObject(j);

					if (theCluster != null) {
						theRows.add(createRow(theCluster));
					}
				}
			}
		}

		return theRows.toArray(new Spannable[theRows.size()]);
	}

	protected String findLanguagePair(String inLanguage) {
		CopyNotificationServer theServer = service.getCopyNotificationServer();
		String theLanguage = theServer.getLanguageCode();
		String theOtherLanguage = inLanguage.equals(theLanguage) ? theServer.getTranslationLanguageCode() : theLanguage;

		return theOtherLanguage == null ? null : PelvetoConfiguration.localePairToDictionary(inLanguage, theOtherLanguage);
	}

	// Styled like the history cells (HistoryParser.getSpannable). The first translation is always
	// kept, the text view wraps it if needed; a later one only if the row still fits.
	protected Spannable createRow(JSONObject inCluster) {
		int theWordTypeColor = ContextCompat.getColor(service, R.color.pelveto_text_history_wordtype);
		int theTranslationColor = ContextCompat.getColor(service, R.color.pelveto_text_lighter);
		SpannableStringBuilder theRow = new SpannableStringBuilder();
		String theWordType = inCluster.optString("wordtype");
		JSONArray theTranslations = inCluster.optJSONArray("translations");

		append(theRow, inCluster.optString("lemma"), ContextCompat.getColor(service, R.color.pelveto_blue), 1F, Typeface.NORMAL);
		if (theWordType.length() > 0) {
			theRow.append(" ");
			append(theRow, theWordType, theWordTypeColor, .65F, Typeface.ITALIC);
		}
		if (theTranslations != null) {
			for (int i = 0; i < theTranslations.length(); i++) {
				SpannableStringBuilder theCandidate = new SpannableStringBuilder(theRow);

				append(theCandidate, i == 0 ? "  " : " \u00b7 ", theWordTypeColor, .85F, Typeface.NORMAL);
				append(theCandidate, theTranslations.optString(i), theTranslationColor, .85F, Typeface.NORMAL);
				if (i > 0 && !fits(theCandidate)) {
					break;
				}
				theRow = theCandidate;
			}
		}

		return theRow;
	}

	protected void append(SpannableStringBuilder inBuilder, String inText, int inColor, float inSize, int inStyle) {
		int theStart = inBuilder.length();

		inBuilder.append(inText);
		inBuilder.setSpan(new ForegroundColorSpan(inColor), theStart, inBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		inBuilder.setSpan(new RelativeSizeSpan(inSize), theStart, inBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (inStyle != Typeface.NORMAL) {
			inBuilder.setSpan(new StyleSpan(inStyle), theStart, inBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	// Before the overlay was first laid out the text view has no width yet; the screen width
	// stands in for it then.
	protected boolean fits(CharSequence inText) {
		int theWidth = textView.getWidth();

		if (theWidth == 0) {
			theWidth = service.getResources().getDisplayMetrics().widthPixels;
		}
		theWidth -= textView.getTotalPaddingLeft() + textView.getTotalPaddingRight();

		return Layout.getDesiredWidth(inText, textView.getPaint()) <= theWidth;
	}
}
