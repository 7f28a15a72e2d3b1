/*
 * Shows the push messages stored in the local database, newest first, in a list that reloads on
 * pull-to-refresh. It also lets the user select several rows in a contextual action bar, then
 * delete them from the database and the list or share them as plain text. readMesssagesFromDB
 * replaces the data field with rows from the messages table. onCreateView and onRefresh then wrap
 * that new list in a fresh PushHistoryAdapter and set the empty label. modeListener maps the
 * list's checked positions to items and changes the current adapter's own data list. context must
 * be set in onCreate before the view reads the database.
 */
package md.msoft.orasulprotejat.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.adapter.PushHistoryAdapter;
import md.msoft.orasulprotejat.data.DBHelper;
import md.msoft.orasulprotejat.data.model.PushMessage;

import retrofit2.Call;

public class PushHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Rebuilt after every read; the action-mode code reaches the adapter through list.getAdapter()
     * rather than this field.
     */
    private PushHistoryAdapter adapter;

    private ListView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    Context context;

    /**
     * readMesssagesFromDB assigns a new list here each time, so only the adapter built right after
     * a read holds the current list.
     */
    ArrayList<PushMessage> data = new ArrayList<>();
    Call<PushMessage> callPushMessage;

    public PushHistoryFragment() {
    }

    public static PushHistoryFragment newInstance(Context context) {

        PushHistoryFragment fragment = new PushHistoryFragment();

        // The context is held in a plain field, not in the fragment's arguments; onCreate sets it
        // again from the host, so a fragment the system recreates through the empty constructor
        // has it too.
        fragment.context = context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the database read in onCreateView gets the
        // attached host as its context.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_history, container, false);

        list = view.findViewById(R.id.listHistoryPush);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }

        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Under CHOICE_MODE_MULTIPLE_MODAL, checking a row with true starts the action
                // mode if none is active, so a plain tap also opens the selection bar.
                list.setItemChecked(position, true);
            }
        });

        // Modal multi-choice sends selection changes and action-bar events to modeListener.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(modeListener);

        list.setDivider(null);
        list.setDividerHeight(0);

        // Must come before the adapter is built, because it replaces data with a new list.
        readMesssagesFromDB();

        adapter = new PushHistoryAdapter(getActivity(), data);

        this.list.setAdapter(adapter);

        // This only hides the label; an empty result leaves the label as the layout declares it.
        if (data.size() != 0)
            view.findViewById(R.id.lbEmpty).setVisibility(View.GONE);

        return view;
    }

    private void readMesssagesFromDB() {
        // A new list on each call keeps repeated reads from appending duplicates to the previous
        // results.
        data = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Columns are read by index: 0 is the id as text, 1 is a long passed to Date(long) as
            // milliseconds since the epoch, 2 is the title and 3 is the body.
            Cursor c = db.rawQuery("select * from messages order by date desc", new String[]{});
            // moveToFirst returns false for an empty table, leaving data empty.
            if (c.moveToFirst()) {

                do {

                    PushMessage p = new PushMessage();
                    p.id = c.getString(0); //get the id
                    p.date = new Date(c.getLong(1));
                    p.title = c.getString(2);
                    p.body = c.getString(3);
                    data.add(p);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();
    }

    @Override
    public void onRefresh() {

        // reload the messages from the local database
        readMesssagesFromDB();

        // A new adapter replaces the old one rather than updating it, since data is now a
        // different list object.
        adapter = new PushHistoryAdapter(getActivity(), data);

        this.list.setAdapter(adapter);

        // Unlike onCreateView, both branches are set here, so the label follows each reload's
        // result.
        if (data.size() != 0)
            getView().findViewById(R.id.lbEmpty).setVisibility(View.GONE);
        else
            getView().findViewById(R.id.lbEmpty).setVisibility(View.VISIBLE);

        // Stops the spinner that the swipe gesture started; the read above is synchronous.
        swipeRefreshLayout.setRefreshing(false);
    }

    // Defines the multi-choice mode action mode callback methods.
    AbsListView.MultiChoiceModeListener modeListener = new AbsListView.MultiChoiceModeListener() {

        View view;

        // getChildAt takes a visible-child index, so the adapter position is offset by the first
        // visible position.
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Called when an item is checked(selected) or unchecked(unselected)
            View itemView = list.getChildAt(position - list.getFirstVisiblePosition());
            // Checked rows get the pushSelected colour; unchecked rows go back to the text_white
            // drawable.
            if (checked) {
                itemView.setBackground(new ColorDrawable(getActivity().getResources().getColor(R.color.pushSelected)));
            } else {
                itemView.setBackground(getActivity().getResources().getDrawable(R.drawable.text_white));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The inflated items are handled by id in onActionItemClicked.
            mode.getMenuInflater().inflate(R.menu.menu_push_list, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {

            if (item.getItemId() == R.id.action_delete_push) {
                // The dialog uses the context field set in onCreate, not getActivity().
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.delete_record);
                dialog.setMessage(R.string.delete_agree_record);
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DBHelper dbHelper = new DBHelper(context);

                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        String id = null;
                        // Deletion walks the checked array from the last position back and takes
                        // ids from the adapter's items, so each removal leaves the positions still
                        // to come in place. Each id is removed from the adapter's list (first
                        // match only) and then from the table.
                        for (int i = list.getCheckedItemPositions().size() - 1; i >= 0; i--) {
                            // unchecked items stay in the array with a false value
                            if (!list.getCheckedItemPositions().valueAt(i))
                                continue;
                            // The checked position is turned into its item through the list, and
                            // that item's id is the key for both the in-memory removal and the
                            // table delete.
                            id = ((PushMessage) list.getItemAtPosition(list.getCheckedItemPositions().keyAt(i))).id;
                            for (PushMessage a : ((PushHistoryAdapter) list.getAdapter()).data) {
                                if (a.id.equals(id)) {
                                    ((PushHistoryAdapter) list.getAdapter()).data.remove(a);
                                    break;
                                }
                            }
                            // Removes every row of the messages table whose id column equals this
                            // id.
                            db.delete("messages", "id=?", new String[]{id});
                        }
                        db.close();
                        dbHelper.close();

                        // The label is only shown here; when rows remain it stays hidden, as it
                        // already was for a non-empty list.
                        if (((PushHistoryAdapter) list.getAdapter()).data.size() == 0) {
                            getView().findViewById(R.id.lbEmpty).setVisibility(View.VISIBLE);
                        }

                        ((PushHistoryAdapter) list.getAdapter()).notifyDataSetChanged();

                        // Close CAB
                        actionMode.finish();
                    }
                });
                // A null listener means "no" just dismisses the dialog with nothing deleted.
                dialog.setNegativeButton(getString(R.string.no), null);
                dialog.show();
            }

            if (item.getItemId() == R.id.action_share_push) {
                // Dates come out as day.month.year and 24-hour hours:minutes, using the default
                // locale.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                String text = "";
                String id = null;
                // This walks forward through the checked array, so the shared text follows list
                // order, newest first. Each message adds its date, title and body lines plus a
                // blank line.
                for (int i = 0; i < list.getCheckedItemPositions().size(); i++) {
                    // unchecked items stay in the array with a false value
                    if (!list.getCheckedItemPositions().valueAt(i))
                        continue;
                    PushMessage checked = (PushMessage) list.getItemAtPosition(list.getCheckedItemPositions().keyAt(i));
                    id = checked.id;
                    for (PushMessage p : ((PushHistoryAdapter) list.getAdapter()).data) {
                        if (p.id.equals(id)) {
                            text += (format.format(p.date) + "\n" + p.title + "\n" + p.body + "\n\n");

                            break;
                        }
                    }
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setType("text/plain");

                // A null chooser title leaves the system's default heading.
                Intent chooser = Intent.createChooser(shareIntent, null);

                startActivity(chooser);
            }

            // Delete leaves the action mode open until the dialog's yes button finishes it; share
            // leaves it open after the chooser starts.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

    };
}
