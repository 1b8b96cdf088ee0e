/*
 * Runs a matching game on six tappable text views: three word pairs drawn at random from the
 * search history, with each pair's two terms placed on two randomly chosen views. onCreate
 * connects the views to onClick and calls reset. reset asks History for queries, turns each one
 * into a Pair through createPair, and passes the pairs to setPairs, which places and styles them.
 * Each view's tag holds its Pair, and onClick uses the tags to tell a match from a miss.
 * activeButton holds the first tap of an attempt until the second tap resolves it, and
 * ButtonStatus supplies the colors for each state.
 */
package com.pelveto.pelveto.games;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.tools.HistoryParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PairQuizActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the two terms of one quiz pair (source term first, translation second) and its
     * ButtonStatus. Both buttons that show the pair share this object through their tags.
     */
    public class Pair {
        private final String[] lemmas;
        private ButtonStatus status;

        public Pair(String... inLemmas) {
            lemmas = inLemmas;
            status = ButtonStatus.NORMAL;
        }

        public ButtonStatus getStatus() {
            return status;
        }

        public void setStatus(ButtonStatus inStatus) {
            status = inStatus;
        }

        public String[] getLemmas() {
            return lemmas;
        }
    }

    /**
     * Each state sets both the text and the background color, so a new state fully overwrites the
     * look left by setActive or by an earlier state.
     */
    enum ButtonStatus {
        NORMAL,
        SOLVED,
        ERROR;

        void applyStyle(Context inContext, TextView inTextView) {
            switch (this) {
                case NORMAL:
                    inTextView.setTextColor(ContextCompat.getColor(inContext, R.color.pelveto_pair_quiz_normal_text));
                    inTextView.setBackgroundColor(ContextCompat.getColor(inContext, R.color.pelveto_pair_quiz_normal_background));
                    break;
                case SOLVED:
                    inTextView.setTextColor(ContextCompat.getColor(inContext, R.color.pelveto_pair_quiz_solved_text));
                    inTextView.setBackgroundColor(ContextCompat.getColor(inContext, R.color.pelveto_pair_quiz_solved_background));
                    break;
                case ERROR:
                    inTextView.setTextColor(ContextCompat.getColor(inContext, R.color.pelveto_pair_quiz_error_text));
                    inTextView.setBackgroundColor(ContextCompat.getColor(inContext, R.color.pelveto_pair_quiz_error_background));
                    break;
            }
        }
    }

    /**
     * Shared generator that createPair uses to pick which translation of an entry is shown.
     */
    public final static Random RANDOM = new Random();

    private Pair[] pairs;
    /**
     * Filled in layout order in onCreate. setPairs shuffles a copy, so this array keeps that
     * order.
     */
    private TextView[] buttons;
    /**
     * The first button tapped in an attempt, or null when no attempt is pending.
     */
    private TextView activeButton;

    @Override
    protected void onCreate(@Nullable Bundle inBundle) {
        super.onCreate(inBundle);

        setContentView(R.layout.pair_quiz);

        buttons = new TextView[]{
                (TextView) findViewById(R.id.button00),
                (TextView) findViewById(R.id.button01),
                (TextView) findViewById(R.id.button10),
                (TextView) findViewById(R.id.button11),
                (TextView) findViewById(R.id.button20),
                (TextView) findViewById(R.id.button21),
        };
        for (TextView theButton : buttons) {
            theButton.setOnClickListener(this);
        }
        // reset must run after buttons is filled, because it derives the pair count from
        // buttons.length.
        reset();
    }

    /**
     * The first tap marks a button active, the second marks both buttons SOLVED when they share a
     * Pair and ERROR otherwise. Empty, solved and already active buttons ignore taps.
     */
    @Override
    public void onClick(View inView) {
        TextView theButton = (TextView) inView;
        Pair thePair = (Pair) theButton.getTag();
        if (thePair == null || thePair.getStatus() == ButtonStatus.SOLVED || theButton == activeButton) {
            return;
        }
        if (activeButton == null) {
            activeButton = theButton;
            setActive(theButton);
        } else {
            // Tags are compared by identity, so a match needs both buttons to carry the very same
            // Pair object that setPairs attached.
            ButtonStatus theStatus = (activeButton.getTag() == thePair) ? ButtonStatus.SOLVED : ButtonStatus.ERROR;
            // Only the Pair of the second tapped button gets the new status. After an ERROR
            // neither Pair is SOLVED, so both buttons stay tappable.
            thePair.setStatus(theStatus);
            theStatus.applyStyle(getApplicationContext(), activeButton);
            theStatus.applyStyle(getApplicationContext(), theButton);
            // Clearing the active button ends the attempt, so the next tap starts a new one.
            activeButton = null;
        }
    }

    public void setActive(TextView inTextView) {
        inTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pelveto_pair_quiz_active_text));
        inTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.pelveto_pair_quiz_active_background));
    }

    public void reset() {
        // Six buttons give three pairs, and each pair fills two buttons.
        int theCount = buttons.length / 2;
        List<PelvetoQuery> theQueries = History.getInstance().findRandomQueries(theCount, AppSettings.getDefaultLanguagePair());

        // If History returns fewer queries than needed, or any query yields no Pair, nothing
        // changes. The board keeps its previous pairs, or has none on the first start.
        if (theQueries.size() == theCount) {
            Pair[] thePairs = new Pair[theCount];
            for (int i = 0; i < theCount; i++) {
                thePairs[i] = createPair(theQueries.get(i));
                if (thePairs[i] == null) {
                    return;
                }
            }
            setPairs(thePairs);
        }
    }

    protected Pair createPair(PelvetoQuery inQuery) {
        // Uses only the first parsed entry and its first translation group, and a random lemma
        // from that group becomes the answer. For example, with three lemmas nextInt(3) picks
        // index 0, 1 or 2. Returns null when any of these levels is empty.
        HistoryParser.HistoryItem[] theItems = HistoryParser.parse(inQuery.getHistoryXML());
        if (theItems.length > 0) {

            HistoryParser.HistoryItem theItem = theItems[0];
            List<List<HistoryParser.Lemma>> theTranslations = theItem.getAllTranslations();
            if (theTranslations.size() > 0) {
                List<HistoryParser.Lemma> theLemmas = theTranslations.get(0);
                int theSize = theLemmas.size();
                if (theSize > 0) {
                    HistoryParser.Lemma theLemma = theLemmas.get(RANDOM.nextInt(theSize));
                    return new Pair(theItem.getLemma().getTerm(), theLemma.getTerm());
                }
            }
        }

        return null;
    }

    public Pair[] getPairs() {
        return pairs;
    }

    protected void setPairs(Pair[] inPairs) {

        // Shuffling a copy spreads each pair's two terms over random buttons, while the buttons
        // field keeps its layout order.
        List<TextView> theButtons = new ArrayList<>(Arrays.asList(buttons));
        Collections.shuffle(theButtons);

        for (int i = 0; i < inPairs.length; i++) {
            Pair thePair = inPairs[i];

            // Pair i takes shuffled slots 2i and 2i+1. So inPairs may hold at most half as many
            // entries as there are buttons, and each entry needs at least two lemmas.
            TextView theView = theButtons.get(i * 2);
            theView.setText(thePair.getLemmas()[0]);
            theView.setTag(thePair);
            // Resetting the style clears any SOLVED, ERROR or active colors left from an earlier
            // round.
            ButtonStatus.NORMAL.applyStyle(getApplicationContext(), theView);

            theView = theButtons.get(i * 2 + 1);
            theView.setText(thePair.getLemmas()[1]);
            theView.setTag(thePair);
            ButtonStatus.NORMAL.applyStyle(getApplicationContext(), theView);
        }

        this.pairs = inPairs;
    }
}
