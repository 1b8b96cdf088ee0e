/*
 * Plays three searches with stored pages through HistoryScreenTest.search, then builds the pair
 * quiz and checks the board's labels and background colors after taps. Each page repeats one
 * translation, so each German word has exactly one English partner. Buttons are looked up by their
 * label in a sorted map, so the checks do not depend on where the board places each word. colorOf
 * turns a button's background color back into one of four color resources.
 */
package com.pelveto.pelveto.history;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.games.PairQuizActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * The quiz fills its board from three searches with stored pages; taps mark active, solved and
 * wrong pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class PairQuizTest {

	@Test
	public void matchesPairsFromHistory() {
		MainActivity theMain = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Both translation slots hold "house", so the pair is Haus–house with no second English
		// word.
		HistoryScreenTest.search(theMain, "deen", "Haus", String.format(HistoryScreenTest.PAGE, "Haus", "house", "house"));
		HistoryScreenTest.search(theMain, "deen", "Baum", String.format(HistoryScreenTest.PAGE, "Baum", "tree", "tree"));
		HistoryScreenTest.search(theMain, "deen", "Katze", String.format(HistoryScreenTest.PAGE, "Katze", "cat", "cat"));

		PairQuizActivity theQuiz = Robolectric.buildActivity(PairQuizActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PairQuizActivity.class)).setup().get();
		// TreeMap sorts labels by char value, so the capitalized German words come before the
		// lowercase English ones: Baum, Haus, Katze, cat, house, tree.
		Map<String, TextView> theBoard = new TreeMap<>();
		// Six buttons in three rows of two; all six labels must differ, or put would overwrite one
		// and the key list would be shorter.
		for (int theId : new int[]{R.id.button00, R.id.button01, R.id.button10, R.id.button11, R.id.button20, R.id.button21}) {
			TextView theButton = theQuiz.findViewById(theId);
			theBoard.put(theButton.getText().toString(), theButton);
		}
		assertEquals(Arrays.asList("Baum", "Haus", "Katze", "cat", "house", "tree"), new ArrayList<>(theBoard.keySet()));

		theBoard.get("Haus").performClick();
		assertEquals(R.color.pelveto_pair_quiz_active_background, colorOf(theBoard.get("Haus")));
		// tree is not Haus's partner, so both get the error color.
		theBoard.get("tree").performClick();
		assertEquals(R.color.pelveto_pair_quiz_error_background, colorOf(theBoard.get("Haus")));
		assertEquals(R.color.pelveto_pair_quiz_error_background, colorOf(theBoard.get("tree")));
		theBoard.get("house").performClick();
		// After two taps in a row, house is left active.
		theBoard.get("house").performClick();
		assertEquals(R.color.pelveto_pair_quiz_active_background, colorOf(theBoard.get("house")));
		// Haus with its partner house active solves both.
		theBoard.get("Haus").performClick();
		assertEquals(R.color.pelveto_pair_quiz_solved_background, colorOf(theBoard.get("Haus")));
		assertEquals(R.color.pelveto_pair_quiz_solved_background, colorOf(theBoard.get("house")));
		// Tapping a solved button leaves it solved.
		theBoard.get("house").performClick();
		assertEquals(R.color.pelveto_pair_quiz_solved_background, colorOf(theBoard.get("house")));
	}

	private static int colorOf(TextView inButton) {
		// The cast fails unless the background is a plain ColorDrawable.
		int theColor = ((ColorDrawable) inButton.getBackground()).getColor();
		// The four resources are resolved and compared in this order, so if two resolve to the
		// same color the first one is returned; 0 means no match.
		for (int theId : new int[]{R.color.pelveto_pair_quiz_normal_background, R.color.pelveto_pair_quiz_active_background,
				R.color.pelveto_pair_quiz_error_background, R.color.pelveto_pair_quiz_solved_background}) {
			if (ContextCompat.getColor(inButton.getContext(), theId) == theColor) {
				return theId;
			}
		}
		return 0;
	}
}
