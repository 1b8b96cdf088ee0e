package com.pelveto.pelveto.languagePairActivity;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Flattens the grouped language pairs into one list of rows: the offline block (group 3) first,
 * then groups 0, 1 and 2. A row item is a title String, the keyButton marker, or a LanguagePair.
 */
public class LanguagePairAdapter extends BaseAdapter
{
	//region NESTED CLASSES
    /************************************************************************************************************************
     *
     *       NESTED CLASSES
     *
     ***********************************************************************************************************************/

	static class ViewHolderTitle {
        RelativeLayout container;
        TextView title;
    }

	static class ViewHolderLanguagePair {
        RelativeLayout container;
        TextView language1;
        TextView language2;
        ImageView checkBox;
        RelativeLayout cell;
        Boolean isSelected;
    }
	//endregion

	//region VARIABLES
	/************************************************************************************************************************
     *
     *       VARIABLES
     *
     ***********************************************************************************************************************/

	private static final String keyButton = "installbutton";

	private Context context;
	private HashMap<Integer, ArrayList<PelvetoConfiguration.LanguagePair>> data;
	private Activity currentActivity;
	private Dialog currentDialog;

	// Member variables to store the numbers of elements in the respective blocks
	private int count;
	/**
	 * Each count is the number of rows in a block, title row included, and the install row too for
	 * offline. Example: 2 offline pairs and 5 pairs in group 0 give countOffline 4, countQ0 6 and
	 * count 10.
	 */
	private int countQ0;
	private int countQ1;
	private int countQ2;
	private int countOffline;

	/**
	 * Keeps every pair holder inflated so far, so a click can clear the highlight on the other
	 * rows. The list grows only when a new pair row is inflated.
	 */
	private ArrayList<ViewHolderLanguagePair> visibleLanguagePairs;

	private int colorSelected;
	private int colorUnselected;
	//endregion

	//region CONSTRUCTOR
    /************************************************************************************************************************
     *
     *       CONSTRUCTOR
     *
     ***********************************************************************************************************************/

	public LanguagePairAdapter(final Context context, final Activity currentActivity, final Dialog dialog) {
		this.context = context;
		this.currentActivity = currentActivity;
		this.currentDialog = dialog;

		this.colorSelected = ContextCompat.getColor(context, R.color.pelveto_blue_light);
		this.colorUnselected = ContextCompat.getColor(context, R.color.pelveto_background);

		this.visibleLanguagePairs = new ArrayList<ViewHolderLanguagePair>();

        // A group key missing from this map drops that whole block, title row included, and its
        // count stays 0.
        this.data = PelvetoConfiguration.getGroupedAndOrderedForLanguageChooser();

		this.count = 0;
        this.countQ0 = 0;
        this.countQ1 = 0;
        this.countQ2 = 0;
		this.countOffline = 0;

		// Detect how many cells are there for the offline dictionaries
		if (data.containsKey(3)) {
			// +1 for the header (title of the category), +1 for the install cell
			this.countOffline = data.get(3).size() + 2;
			count += countOffline;
		}

		// Detect how many cells are there for Q0
		if (data.containsKey(0)) {
			// +1 for the header (title of the group): Q0 dictionaries
			this.countQ0 = data.get(0).size() + 1;

			count += countQ0;
		}

		// Detect how many cells are there for Q1
		if (data.containsKey(1)) {
			// +1 for the header (title of the group): Q1 dictionaries
			countQ1 = data.get(1).size() + 1;
			count += countQ1;
		}

		// Detect how many cells are there for Q2
		if (data.containsKey(2)) {
            // +1 for the header (title of the group): Q2 dictionaries
			countQ2 = data.get(2).size() + 1;
			count += countQ2;
		}
	}
	//endregion

	//region IMPLEMENTATION OF BASEADAPTER
    /************************************************************************************************************************
     *
     *       IMPLEMENTATION OF BASEADAPTER
     *
     ***********************************************************************************************************************/

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {

		// The block order here must match the counts taken in the constructor. Example: with
		// countOffline 4, position 4 is the group 0 title and position 5 maps to
		// data.get(0).get(0).
		if (position < countOffline) {
			if (position == 0) {
				return context.getString(R.string.string_languagechooser_quality3);
			}
			else if (position == countOffline-1) {
				// The marker string is not a title. getView tests for it to build the install row,
				// the last row of the offline block.
				return keyButton;
			}
			else {
				// The -1 skips the block's title row.
				return data.get(3).get(position-1);
			}
		}
		else if (position < countOffline+countQ0) {
			if (position == countOffline) {
				return context.getString(R.string.string_languagechooser_quality2);
			}
			else {
				return data.get(0).get(position-countOffline-1);
			}
		}
		else if (position < countOffline+countQ0 + countQ1)
		{
			if (position ==  countOffline+countQ0)
			{
				return context.getString(R.string.string_languagechooser_quality1);
			}
			else
			{
				return data.get(1).get(position - countOffline - countQ0-1);
			}
		}
		else if (position <= countOffline+countQ0+countQ2+countQ1)
		{
			if (position ==  countOffline+countQ0 + countQ1)
			{
				return context.getString(R.string.string_languagechooser_quality0);
			}
			else
			{
				return data.get(2).get(position - countOffline - countQ0 - countQ1 - 1);
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the position is the only way to tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Object object = getItem(position);

		// Determine what data is the row
		PelvetoConfiguration.LanguagePair pair = null;
        String titleLine = null;

		Boolean isTitle = false;

		if (object instanceof String) {
            isTitle = true;

            titleLine = (String) object;
		}
		else if (object instanceof PelvetoConfiguration.LanguagePair) {
			pair = (PelvetoConfiguration.LanguagePair) object;
		}

		/* Check if the view is holding the correct class. If the view holds a different class, recreate it
		   this is necessary because we can have two different types of rows, and a reused row could be
		   a mismatch */
		Class theTargetClass;

		if (isTitle) {
			// Strings are issued to make titles
			theTargetClass = ViewHolderTitle.class;
		}
		else {
			theTargetClass = ViewHolderLanguagePair.class;
		}

		// A little protection here for the install cell, since that could re-use views - another exception reason
		if (isTitle) {
            if (titleLine.equals(keyButton)) {
                // The install row is tagged with its button TextView, so TextView is the tag class
                // a recycled install row must match.
                theTargetClass = TextView.class;
            }
		}

		// Check if the class of the reusable view matches the class we need
		if (convertView != null && convertView.getTag() != null) {
			// If we have a view fed into the method, make sure it is the class we expect
			if (!convertView.getTag().getClass().equals(theTargetClass)) {
				// Dropping the view forces a fresh inflation. Casting a tag of the wrong holder
				// class below would throw ClassCastException.
				convertView = null;
			}
		}

		// Create a new view and attach  a corresponding viewholder
		if (convertView == null) {

            if (isTitle) {

				if (titleLine.equals(keyButton)) {
					convertView = LayoutInflater.from(context).inflate(R.layout.language_chooser_install_cell, null);
					TextView button = (TextView) convertView.findViewById(R.id.languagechooser_download_button);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismiss the dialog
							if (currentDialog != null) {
								currentDialog.dismiss();
							}

							// Call the offline dictionaries activity
							Intent intent = new Intent(LanguagePairAdapter.this.context, OfflineDictionaryActivity.class);
							LanguagePairAdapter.this.context.startActivity(intent);
						}
					});

					convertView.setTag(button);
					convertView.setBackgroundColor(colorUnselected);

                    // The install row has no data to bind, so it skips the fill-in step below.
                    return convertView;
				}

				// Inflate the layout
				convertView = LayoutInflater.from(context).inflate(R.layout.language_chooser_title_cell, null);

				// Put the holder into the view
				ViewHolderTitle holder = new ViewHolderTitle();
                holder.title = (TextView) convertView.findViewById(R.id.languagechooser_txt_title);

                convertView.setTag(holder);
            }
            else {

                convertView = LayoutInflater.from(context).inflate(R.layout.language_chooser_language_cell, null);

				ViewHolderLanguagePair holder = new ViewHolderLanguagePair();

				holder.language1 = (TextView) convertView.findViewById(R.id.languagechooser_languagepair_language1);
				holder.language2 = (TextView) convertView.findViewById(R.id.languagechooser_languagepair_language2);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.languagechooser_languagepair_checkbox);
				holder.cell = (RelativeLayout) convertView.findViewById(R.id.languagechooser_languagepair_cell);
				holder.isSelected = false;

				if (!visibleLanguagePairs.contains(holder)) {
					visibleLanguagePairs.add(holder);
                }

				convertView.setTag(holder);
            }
        }

		// Now fill in the data
		if (isTitle) {
			// A kept install row holds its button, not a title holder, and has nothing to fill in.
			if (titleLine.equals(keyButton)) {
				return convertView;
			}

			ViewHolderTitle holder = (ViewHolderTitle) convertView.getTag();

            holder.title.setText(titleLine);
        }
        else {

			final ViewHolderLanguagePair holder = (ViewHolderLanguagePair) convertView.getTag();

			holder.language1.setText(pair.getLanguageTitle1());
			holder.language2.setText(pair.getLanguageTitle2());

			// The highlight marks the dictionary currently set in AppSettings. Codes are compared
			// without regard to case.
			if (AppSettings.getCurrentDictionary().equalsIgnoreCase(pair.getCode())) {
				holder.cell.setBackgroundColor(colorSelected);
				holder.isSelected = true;
			} else {
				holder.cell.setBackgroundColor(colorUnselected);
				holder.isSelected = false;
			}

			if (OfflineDictionaryManager.getInstance().hasValidRegistration(pair.getCode(), false)) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.INVISIBLE);
			}

			// When the user touches a language pair, change the app setting and resume the main activity
			holder.cell.setClickable(true);
			// A recycled cell still holds the listener of its previous pair. The new listener is
			// bound to this row's pair.
			holder.cell.setOnClickListener(null);

			// pair is not final, so the listener captures it through this final copy.
			final PelvetoConfiguration.LanguagePair theReference = pair;

			holder.cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Animate the background to the selected color
                    ObjectAnimator anim = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), colorUnselected, colorSelected);

                    anim.setDuration(300);
                    // The setting is saved only when the 300 ms animation ends, so the new
                    // highlight shows before the chooser closes.
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
							// When the animation is done, change the setting to the given value
							AppSettings.setCurrentDictionary(theReference.getCode());

							// Finish the activity
							if (currentActivity != null && currentDialog == null) {
								currentActivity.finish();
							}

							if (currentDialog != null) {

								// The cast assumes currentActivity is a MainActivity. Any
								// exception is swallowed so the dialog is still dismissed.
								try {
									((MainActivity) currentActivity).resumeUpdateUI();
                                }
								catch (Exception inException) {

								}

								currentDialog.dismiss();
							}
						}

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

					// Make sure that selections are unset before selecting a new view
					for (ViewHolderLanguagePair h : visibleLanguagePairs) {

						if (h.isSelected) {
							h.isSelected = false;

							ObjectAnimator animUnselect = ObjectAnimator.ofObject(h.cell, "backgroundColor",
																				  new ArgbEvaluator(),
																				  colorSelected,
																				  colorUnselected);

							animUnselect.setDuration(300);
							animUnselect.start();
                        }
					}

                    holder.isSelected = true;

                    // Start the selection animation
                    anim.start();
                }
            });
        }

		return convertView;
	}
	//endregion
}
