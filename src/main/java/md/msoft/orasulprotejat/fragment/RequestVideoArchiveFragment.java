/*
 * Lists the current client's video-archive requests from Firebase Realtime Database and keeps them
 * live through a value listener. Pull-to-refresh re-runs the query, and a floating button opens
 * the form for a new request. LoadData points the shared query at clientRequestsVideoArchive
 * children whose clientId equals the stored client id, then attaches clientRequests. Each snapshot
 * refills data and switches between the empty message and the list. onDestroyView detaches the
 * listener, which relies on onCreateView having run LoadData so that query is set.
 */
package md.msoft.orasulprotejat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.adapter.VideoArchiveAdapter;
import md.msoft.orasulprotejat.data.model.RequestVideoArchive;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

public class RequestVideoArchiveFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private VideoArchiveAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The same list object is cleared and refilled on every snapshot, so an adapter built from it
     * keeps seeing current rows.
     */
    private ArrayList<RequestVideoArchive> data = new ArrayList<>();
    private Query query;

    public static RequestVideoArchiveFragment newInstance() {

        RequestVideoArchiveFragment fragment = new RequestVideoArchiveFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_request_video_archive, container, false);

        recyclerView = view.findViewById(R.id.listRequests);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        emptyView = view.findViewById(R.id.empty_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefreshLayout.setOnRefreshListener(this);

        FloatingActionButton fab = view.findViewById(R.id.fab);

        fab.setOnClickListener(this);

        LoadData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops snapshots from reaching a listener that touches views which no longer exist.
        query.removeEventListener(clientRequests);
    }

    @Override
    public void onRefresh() {
        LoadData();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.fab) {
            // The host is cast to MainActivity to reach its fragment manager, drawer toggle and
            // action bar.
            FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();

            // The title and action bar switch from the drawer icon to an Up arrow before the form
            // replaces this fragment.
            getActivity().setTitle(getString(R.string.fragment_add_request_video_archive_title));
            ((MainActivity) getActivity()).toggle.setDrawerIndicatorEnabled(false);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((MainActivity) getActivity()).toggle.syncState();

            // Adding to the back stack lets Back return to this list.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, AddRequestForVideoArchiveFragment.newInstance(null))
                    .addToBackStack("tag")
                    .commit();
        }
    }

    /**
     * This listener stays attached after the first result, until the view is destroyed. It fires
     * again each time the matching data changes, and again when a snapshot arrives.
     */
    ValueEventListener clientRequests = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {

                // Clearing instead of replacing keeps the list instance the adapter already holds.
                data.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    // Each child of the query result is mapped onto a RequestVideoArchive by field
                    // name.
                    RequestVideoArchive requestVideoArchive = postSnapshot.getValue(RequestVideoArchive.class);

                    data.add(requestVideoArchive);

                }

                // With no items, the refresh layout and its list are hidden and the message is
                // shown; a later snapshot with items shows them again.
                if (data.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    emptyView.setText(getString(R.string.no_requests_video_archive));

                } else {
                    emptyView.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);

                    // The adapter is created on the first non-empty snapshot; afterwards the same
                    // data list is just assigned back to it.
                    if (recyclerView.getAdapter() == null) {
                        adapter = new VideoArchiveAdapter(getActivity(), data);
                        recyclerView.setAdapter(adapter);
                    } else {
                        ((VideoArchiveAdapter) recyclerView.getAdapter()).data = data;
                    }

                    // Once set, the field and the RecyclerView's adapter are the same object, so
                    // this redraws the list that is on screen.
                    adapter.notifyDataSetChanged();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_requests_video_archive));

            }
            // The spinner stops after either outcome, and in onCancelled.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // On cancellation only the spinner stops; the views keep their last state.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Each call removes the listener from the previous query before adding it to a new one, so
     * repeated refreshes leave one onDataChange for a single change.
     */
    private void LoadData() {
        // The spinner is also turned on for the first load from onCreateView, not just for swipes.
        swipeRefreshLayout.setRefreshing(true);

        if (query != null)
            query.removeEventListener(clientRequests);
        // Matches children of clientRequestsVideoArchive whose clientId child equals the id stored
        // in PreferenceRepository.
        query = MainApplication.database.getReference("clientRequestsVideoArchive").orderByChild("clientId")
                .equalTo(PreferenceRepository.current().getClientId());
        query.addValueEventListener(clientRequests);
    }

}
