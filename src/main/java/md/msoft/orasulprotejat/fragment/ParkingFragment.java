/*
 * Lists the client's parking cameras using two chained Firebase Realtime Database listeners under
 * "clientCameras/<clientId>". The "items" listener keeps cameras whose first link is enabled. Each
 * of its snapshots re-attaches the "itemsAdd" listener, which keeps only cameras marked as cars
 * and passes the result to a ParkingAdapter. refreshAllParkingData sends the listed car camera ids
 * to the REST countAuto call and writes free-place counts into the same addData objects the
 * adapter shows. Pull-to-refresh reruns LoadData, and onDestroyView detaches both listeners with
 * the objects and paths used to attach them.
 */
package md.msoft.orasulprotejat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.adapter.ParkingAdapter;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.model.ClientCamera;
import md.msoft.orasulprotejat.data.model.ClientCameraAddData;
import md.msoft.orasulprotejat.data.result.CountAvtoResult;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class ParkingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ParkingAdapter adapter;
    // The cameras on screen; both listeners clear and refill this same list object, which is the
    // one handed to the adapter.
    private ArrayList<ClientCamera> data = new ArrayList<>();
    // The link-filtered result of the last "items" snapshot. The "itemsAdd" listener rebuilds data
    // from it each time, so a car flag that changes later can bring a camera back.
    private ArrayList<ClientCamera> allData = new ArrayList<>();
    // One entry per "itemsAdd" child, whether or not it is a car. It is cleared in place, never
    // replaced, so the adapter and refreshAllParkingData always work on the same object.
    private ArrayList<ClientCameraAddData> addData = new ArrayList<>();
    private TextView emptyView;

    // Hidden when the view is built and shown only while a countAuto request from
    // refreshAllParkingData is running.
    public ProgressBar pb;

    public static ParkingFragment newInstance() {
        return new ParkingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parking, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.listCameras);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        pb = (ProgressBar) v.findViewById(R.id.pbRefresh);
        pb.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeRefreshLayout.setOnRefreshListener(this);
        // The view starts in the list state; the "items" listener switches to the empty view when
        // no camera passes the filter.
        emptyView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        // LoadData uses swipeRefreshLayout, so it must run after the views are bound.
        LoadData();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Both listeners are detached by object and path, which must match the registration. The
        // client id is read again here, so it must still equal the one used when LoadData attached
        // them.
        MainApplication.database.getReference("clientCameras")
                .child(PreferenceRepository.current().getClientId())
                .child("items").removeEventListener(clientCameras);

        MainApplication.database.getReference("clientCameras")
                .child(PreferenceRepository.current().getClientId())
                .child("itemsAdd").removeEventListener(clientCamerasAdd);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        LoadData();
    }

    private void LoadData() {
        // The spinner stays on until the "items" listener's first callback, either onDataChange or
        // onCancelled, turns it off.
        swipeRefreshLayout.setRefreshing(true);
        // Removed first so a refresh replaces the registration instead of adding another.
        MainApplication.database.getReference("clientCameras")
                .child(PreferenceRepository.current().getClientId())
                .child("items").removeEventListener(clientCameras);
        // A value listener fires at once with the current data and again on every change, so this
        // one call both loads the list and keeps it live.
        MainApplication.database.getReference("clientCameras")
                .child(PreferenceRepository.current().getClientId())
                .child("items").addValueEventListener(clientCameras);
    }


    // Each snapshot of "items" rebuilds data with only cameras whose first link is enabled, keeps a
    // copy of it in allData, then (re)attaches the "itemsAdd" listener so the list is narrowed
    // further by the extra data.
    ValueEventListener clientCameras = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                data.clear();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    ClientCamera clientCamera = item.getValue(ClientCamera.class);
                    // Only the first link decides visibility; a camera without links is skipped.
                    if (clientCamera.getLinks() != null && !clientCamera.getLinks().isEmpty() && clientCamera.getLinks().get(0) != null && clientCamera.getLinks().get(0).getEnabled())
                        data.add(clientCamera);
                }
                // Example: five children, three with their first link enabled, leave three cameras
                // in both data and allData.
                allData = new ArrayList<>(data);

                if (data.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    emptyView.setText(getString(R.string.no_access_to_camera));
                } else {
                    emptyView.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                }

                // The same listener object is removed and added again on each snapshot, so it is
                // registered once; removal in onDestroyView uses the same object and reference.
                MainApplication.database.getReference("clientCameras")
                        .child(PreferenceRepository.current().getClientId())
                        .child("itemsAdd").removeEventListener(clientCamerasAdd);
                MainApplication.database.getReference("clientCameras")
                        .child(PreferenceRepository.current().getClientId())
                        .child("itemsAdd").addValueEventListener(clientCamerasAdd);
            } else {
                // In this branch the "itemsAdd" listener is not re-attached, so the list is not
                // rebuilt.
                emptyView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_access_to_camera));
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // On cancellation only the spinner stops; the list and empty view keep their previous
            // state.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    ValueEventListener clientCamerasAdd = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Runs after each "items" snapshot (through the re-attach) and on each change to
            // "itemsAdd", always filtering from allData.
            addData.clear();
            ArrayList<ClientCamera> clientCameras = new ArrayList<>();
            // The full list is copied because data is cleared and refilled from it in the loop
            // below.
            clientCameras.addAll(allData);
            data.clear();
            if (dataSnapshot != null) {
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    ClientCameraAddData addItem = item.getValue(ClientCameraAddData.class);
                    addData.add(addItem);
                    // Example: allData has cameras A, B and C, and "itemsAdd" has C with isCar
                    // true and A with isCar false. data becomes [C] while addData keeps both
                    // entries. The order of data follows "itemsAdd", not "items".
                    if (addItem.getIsCar() != null && addItem.getIsCar())
                        for (ClientCamera clientCamera : clientCameras) {
                            // The break adds at most one camera per entry, so a camera id repeated
                            // in "itemsAdd" adds that camera once per entry.
                            if (addItem.getCameraId().equals(clientCamera.getCameraId())) {
                                data.add(clientCamera);
                                break;
                            }
                        }
                }
            }
            // The adapter is created only on the first "itemsAdd" snapshot. Later snapshots hand
            // it the same list objects again and rely on notifyDataSetChanged to redraw.
            if (recyclerView.getAdapter() == null) {
                adapter = new ParkingAdapter(getActivity(), data, addData);
                recyclerView.setAdapter(adapter);
            } else {
                ((ParkingAdapter) recyclerView.getAdapter()).data = data;
                ((ParkingAdapter) recyclerView.getAdapter()).addData = addData;
            }
            // Uses the adapter field set in the first branch, which points to the same adapter the
            // RecyclerView holds.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    // Collects the ids of car entries whose camera is listed and posts them as "cameraIds". Each
    // returned count is subtracted from that entry's carCount. The free places are written onto
    // the entry and the list is redrawn.
    public void refreshAllParkingData() {
        HashMap<String, Object> requestParams = new HashMap<>();
        ArrayList<String> cameras = new ArrayList<>();

        // An id is added once per matching car entry. If nothing matches, the request still goes
        // out with an empty list.
        for (ClientCameraAddData item : addData) {
            if (item.getIsCar() != null && item.getIsCar()) {
                for (ClientCamera clientCamera : data) {
                    if (clientCamera.getCameraId().equals(item.getCameraId())) {
                        cameras.add(item.getCameraId());
                        break;
                    }
                }
            }
        }

        requestParams.put("cameraIds", cameras);

        pb.setVisibility(View.VISIBLE);
        Call<CountAvtoResult> call = RestClient.apiInterface.countAuto(requestParams);
        call.enqueue(new Callback<CountAvtoResult>() {
            @Override
            public void onResponse(Call<CountAvtoResult> call, Response<CountAvtoResult> response) {
                if (response.isSuccessful()) {

                    CountAvtoResult result = response.body();
                    for (CountAvtoResult.OneItem item : result.result) {
                        for (ClientCameraAddData addItem : addData) {
                            if (addItem.getCameraId().equals(item.cameraId)) {
                                // The count arrives as a string and is parsed. Example: carCount
                                // 20 and count "7" give 13, while count "23" gives -3, which is
                                // raised to 0 on the next line.
                                int freePlaces = addItem.getCarCount() - Integer.valueOf(item.count);
                                if (freePlaces < 0) freePlaces = 0;
                                addItem.setFreePlaces(freePlaces);
                                break;
                            }
                        }
                    }
                    // The counts were written into the adapter's own addData entries, so a redraw
                    // is enough to show them.
                    adapter.notifyDataSetChanged();
                }
                // The progress bar is hidden after any HTTP reply, successful or not, and also in
                // onFailure.
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CountAvtoResult> call, Throwable t) {
                pb.setVisibility(View.GONE);
            }
        });
    }
}
