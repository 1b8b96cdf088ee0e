/*
 * Feeds the saved search history into a ListView, one row per query. Each row shows the query's
 * language pair and either the parsed entry as styled text or the plain word. The query list is
 * loaded lazily from History and cached until reset, which also clears the row selection and
 * redraws. The selection is kept by list position; getView reads it to color rows, and
 * removeSelectedItems maps it back to queries before deleting them from History.
 */
package com.pelveto.pelveto.historyActivity;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.tools.HistoryParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Diese Klasse übernimmt das Formatieren der History
 * für die Verwendung in einer ListView
 */
public class HistoryAdapter extends BaseAdapter {
    /**
     * Caches the three child views of a row, so a recycled row skips the findViewById lookups. The
     * holder is stored as the row's tag.
     */
    public static class ViewHolder {
        private final RelativeLayout cell;
        private final TextView dictionary;
        private final TextView content;

        public ViewHolder(View inView) {
            cell = (RelativeLayout) inView.findViewById(R.id.history_cell);

            content = (TextView) inView.findViewById(R.id.history_cell_content);
            content.setHorizontallyScrolling(true);
            content.setTypeface(TYPEFACE);

            dictionary = (TextView) inView.findViewById(R.id.history_cell_dictionary);
        }

        public RelativeLayout getCell() {
            return cell;
        }

        public TextView getDictionary() {
            return dictionary;
        }

        public TextView getContent() {
            return content;
        }

        /**
         * Expects a code of at least four characters and shows its two halves joined by a dash, so
         * "DEEN" is shown as "DE-EN". A shorter code makes substring throw.
         */
        public void setLanguagePair(String inCode) {
            getDictionary().setText(String.format("%s-%s", inCode.substring(0, 2), inCode.substring(2, 4)));
        }

        public void setBackgroundColor(int inColor) {
            getCell().setBackgroundColor(inColor);
        }
    }

    /**
     * One shared light sans-serif face, applied to each row's content text when its holder is
     * built.
     */
    private static final Typeface TYPEFACE = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private final Context context;
    /**
     * Maps list positions to their selected state. Positions refer to the current cached list, so
     * they are cleared whenever that list is dropped.
     */
    private final SparseBooleanArray selectedItems;

    private List<PelvetoQuery> items;

    public HistoryAdapter(Context inContext) {
        context = inContext;
        selectedItems = new SparseBooleanArray();
    }

    protected History getHistory() {
        return History.getInstance();
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Loads the list from History on first use and keeps it until reset, so changes to History
     * appear only after reset.
     */
    public List<PelvetoQuery> getItems() {
        if (null == items) {
            items = getHistory().getItems();
        }

        return items;
    }

    public void reset() {
        items = null;
        // The selection is cleared together with the list, because after a reload a position may
        // point at a different query.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void selectItem(int inPosition) {
        selectedItems.put(inPosition, true);
        notifyDataSetChanged();
    }

    public void unselectItem(int inPosition) {
        selectedItems.delete(inPosition);
        notifyDataSetChanged();
    }

    public void unselectAll() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    // Liefert die Anzahl der Items
    @Override
    public int getCount() {
        return getItems().size();
    }

    // Liefert das Listenelement mit dem Index position
    @Override
    public PelvetoQuery getItem(int inPosition) {
        return getItems().get(inPosition);
    }

    // Liefert keine echte Zeilen-ID, sondern immer 0
    @Override
    public long getItemId(int inPosition) {
        return 0;
    }

    /**
     * Liefert die komplette View für ein einzelnes Item
     */
    @Override
    public View getView(int inPosition, View inView, ViewGroup inParent) {
        PelvetoQuery theItem = getItem(inPosition);
        // Uppercased before display, so a dictionary code such as "deen" is shown as "DE-EN".
        String theLanguagePair = theItem.getDictionary().toUpperCase();
        View theView = inView;
        ViewHolder theHolder;

        // A recycled row brings its holder in its tag; only new rows are inflated.
        if (theView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            theView = inflater.inflate(R.layout.activity_history_cell, null);

            theHolder = new ViewHolder(theView);
            theView.setTag(theHolder);

        } else {
            theHolder = (ViewHolder) theView.getTag();
        }

        theHolder.setLanguagePair(theLanguagePair);

        if (theItem.hasXML()) {

            HistoryParser.HistoryItem[] theItems = HistoryParser.parse(theItem.getHistoryXML());
            // Falls back to the plain word when the stored XML parses to no entries or its first
            // entry has no lemma.
            if (theItems.length != 0 && theItems[0].getLemma() != null) {
                Spannable theSpannable = HistoryParser.getSpannable(theItems);
                theHolder.getContent().setText(theSpannable, TextView.BufferType.SPANNABLE);

            } else {
                theHolder.getContent().setText(theItem.getWord());
            }

        } else {
            theHolder.getContent().setText(theItem.getWord());
        }

        // Both branches set a color, because a recycled row keeps the background of the row it
        // last showed.
        if (selectedItems.get(inPosition, false)) {
            theHolder.setBackgroundColor(ContextCompat.getColor(context, R.color.pelveto_blue_light));
        } else {
            theHolder.setBackgroundColor(ContextCompat.getColor(context, R.color.pelveto_cell_background));
        }

        return theView;
    }

    /**
     * Löscht alle History Items, die in selectedItems makiert sind
     */
    public void removeSelectedItems() {
        // Positions are resolved through the listed items, so the back/forward position of the
        // history stays. All queries are collected before removing so that removal cannot shift
        // the remaining positions.
        SparseBooleanArray theSelectedItems = getSelectedItems();
        Set<PelvetoQuery> theQueries = new HashSet<>();
        History theHistory = getHistory();

        for (int i = 0; i < theSelectedItems.size(); i++) {
            // valueAt is checked because a SparseBooleanArray can hold false entries, although
            // selectItem only stores true.
            if (theSelectedItems.valueAt(i)) {
                theQueries.add(getItem(theSelectedItems.keyAt(i)));
            }
        }
        theHistory.removeItems(theQueries);
        // Reset drops the cached list and the selection, so the next getCount reloads from
        // History.
        reset();
    }

    /**
     * Löscht alle History Items
     */
    public void removeAllItems() {
        // The list and the selection are reset afterwards, so no rows or selected positions from
        // before remain.
        getHistory().clear();
        reset();
    }
}
