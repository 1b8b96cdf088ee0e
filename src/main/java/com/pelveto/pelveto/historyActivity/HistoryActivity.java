package com.pelveto.pelveto.historyActivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.search.SearchManager;

/**
 * Lists the search history. A tap reruns the query in the main screen and closes this screen; a
 * long tap selects or unselects an entry, and while any entry is selected a tap does the same.
 * The options menu deletes the selected entries or all of them.
 */
public class HistoryActivity extends AppCompatActivity {
    public static final String TAG = "HistoryActivity";

    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_history);

        ListView theList = (ListView) findViewById(R.id.history_list);

        adapter = new HistoryAdapter(this);
        theList.setAdapter(adapter);
        theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
                if (adapter.getSelectedItems().size() > 0) {
                    toggleSelection(inPosition);
                } else {
                    searchQuery(inPosition);
                }
            }
        });
        theList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
                toggleSelection(inPosition);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        PelvetoApplication.trackActivityView(TAG);
        super.onResume();
    }

    protected void toggleSelection(int inPosition) {
        if (adapter.getSelectedItems().get(inPosition, false)) {
            adapter.unselectItem(inPosition);
        } else {
            adapter.selectItem(inPosition);
        }
    }

    /**
     * Reruns the entry in the main screen as SearchManager.historyBack does: the history position
     * moves to the entry, its dictionary becomes current and the query is searched again. The
     * entry is already in the history, so it is not appended a second time.
     */
    protected void searchQuery(int inPosition) {
        PelvetoQuery theQuery = History.getInstance().getItemAtPosition(inPosition);
        SearchManager theManager = MainActivity.searchManager;

        if (theQuery != null) {
            if (theManager.getSearchManagerActivity() != null) {
                theManager.getSearchManagerActivity().changeDictionary(theQuery.getDictionary());
            }
            theManager.searchQuery(theQuery, true);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
        getMenuInflater().inflate(R.menu.history_menu, inMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        int theId = inItem.getItemId();
        boolean theReturn = true;

        if (theId == R.id.history_delete_selected) {
            adapter.removeSelectedItems();
        } else if (theId == R.id.history_delete_all) {
            adapter.removeAllItems();
        } else {
            theReturn = super.onOptionsItemSelected(inItem);
        }

        return theReturn;
    }
}
