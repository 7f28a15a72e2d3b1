/*
 * Lists the client's cameras from Firebase, using the items and itemsAdd children under
 * clientCameras/clientId, and shows them in a ParkingAdapter. Clients with status 4, 5 or 6 get a
 * suspended message and nothing is loaded. Loading chains two listeners. LoadData clears the image
 * caches and attaches the items listener. Each items update keeps cameras whose first link is
 * enabled and then re-attaches the itemsAdd listener. That listener collects the extra records
 * and, in favourites mode, rebuilds the list from favourite cameras before refreshing the adapter.
 * Both listeners are detached in onDestroyView. Parsing failures are written to an errors node.
 */
package md.msoft.orasulprotejat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.adapter.ParkingAdapter;
import md.msoft.orasulprotejat.data.model.ClientCamera;
import md.msoft.orasulprotejat.data.model.ClientCameraAddData;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.AppUtils;

public class CamerasFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{


    /**
     * Shown in place of the list when the client is suspended or has no usable camera.
     */
    private TextView emptyView;
    private ParkingAdapter adapter;
    /**
     * data is what the adapter displays. allData is the full filtered camera list from the latest
     * items update. addData holds the itemsAdd records. All three are shared between the two
     * listeners.
     */
    private ArrayList<ClientCamera> data = new ArrayList<>();
    private ArrayList<ClientCamera> allData = new ArrayList<>();
    private ArrayList<ClientCameraAddData> addData = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Read from the arguments in onCreate; it stays false when no arguments are present.
     */
    private boolean onlyFavorite = false;

    public static CamerasFragment newInstance(boolean onlyFavorite) {
        CamerasFragment f = new CamerasFragment();
        Bundle args = new Bundle();
        // The flag goes into the arguments, so it survives recreation, unlike a plain field.
        args.putBoolean("onlyFavorite", onlyFavorite);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            onlyFavorite = getArguments().getBoolean("onlyFavorite");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cameras, container, false);

        recyclerView = v.findViewById(R.id.listCameras);
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        emptyView = v.findViewById(R.id.empty_view);

        // For these statuses no layout manager or refresh listener is set and LoadData never runs,
        // so the screen stays on the message.
        if (PreferenceRepository.current().getClientStatus()==4 ||
                PreferenceRepository.current().getClientStatus()==5 ||
                PreferenceRepository.current().getClientStatus()==6){
            swipeRefreshLayout.setVisibility(View.GONE);
            emptyView.setText(getString(R.string.abonent_suspended));
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            swipeRefreshLayout.setOnRefreshListener(this);
            emptyView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            LoadData();
        }


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are detached so no callback touches the destroyed views. The paths must
        // match the ones used to add them, including the current client id.
        MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("items").removeEventListener(clientCameras);
        MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").removeEventListener(clientCamerasAdd);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the whole load, including clearing the image caches.
        LoadData();
    }

    private void LoadData(){
        // Both image caches are emptied so camera pictures are fetched again on every load and
        // refresh, not served from cache.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        swipeRefreshLayout.setRefreshing(true);

        // The itemsAdd listener is attached only after items arrives, so the favourite filter
        // always runs on a fresh camera list. Each listener is removed before it is added again,
        // so a refresh never registers it twice.
        MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("items").removeEventListener(clientCameras);
        MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("items").addValueEventListener(clientCameras);
    }

    // *********************** Cameras Listeners ******************************
    ValueEventListener clientCameras = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // A null snapshot falls through to the no-access message with the list hidden.
            if (dataSnapshot!=null){
                try {
                    data.clear();
                    // data is cleared and refilled on each update, so cameras removed from the
                    // database disappear from the list.
                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        ClientCamera model = postSnapshot.getValue(ClientCamera.class);
                        // A camera is kept only if its first link is enabled; one without links is
                        // skipped.
                        if (model.getLinks()!=null && !model.getLinks().isEmpty() && model.getLinks().get(0)!=null && model.getLinks().get(0).getEnabled())
                            data.add(model);
                    }
                    // A copy is taken because favourites mode later clears and refills data.
                    // allData keeps every enabled camera to match against.
                    allData = new ArrayList<>(data);

                    // The empty check uses every enabled camera, not just favourites. In
                    // favourites mode, a client with cameras but no favourites therefore sees the
                    // list view empty rather than this message.
                    if (data.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                        emptyView.setText(getString(R.string.no_access_to_camera));
                    } else {
                        emptyView.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                    }

                    // Runs on every items change, so the itemsAdd listener is attached again each
                    // time, after the previous registration is removed.
                    MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").removeEventListener(clientCamerasAdd);
                    MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").addValueEventListener(clientCamerasAdd);
                } catch (Exception e) {
                    // Any exception while parsing, such as an item that does not map to
                    // ClientCamera, lands here. The view state is left as it was, and a record is
                    // written under errors keyed by the current date text.
                    Map<String, Object> errorData = new HashMap<>();
                    errorData.put("exception", e.getMessage());
                    errorData.put("place", "CamerasFragment.java (place 1) clientCameras.onDataChange");
                    errorData.put("clientId", PreferenceRepository.current().getClientId());
                    errorData.put("deviceId", PreferenceRepository.current().getDeviceId());

                    // The inner catch swallows failures of the error write, so logging can never
                    // throw out of the callback.
                    try {
                        MainApplication.database.getReference("errors").child(AppUtils.getJsonNowDateWithoutTimeZone()).updateChildren(errorData);
                    } catch (Exception ignore){}
                }
            }
            else {
                emptyView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_access_to_camera));

            }
            // The spinner is stopped on every path. A failure here is logged the same way, tagged
            // place 2.
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("exception", e.getMessage());
                errorData.put("place", "CamerasFragment.java (place 2) clientCameras.onDataChange");
                errorData.put("clientId", PreferenceRepository.current().getClientId());
                errorData.put("deviceId", PreferenceRepository.current().getDeviceId());

                try {
                    MainApplication.database.getReference("errors").child(AppUtils.getJsonNowDateWithoutTimeZone()).updateChildren(errorData);
                } catch (Exception ignore){}
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A cancelled read stops the spinner and leaves the current list as it is.
            swipeRefreshLayout.setRefreshing(false);
        }
    };


    /**
     * Merges the extra data into the adapter. In favourites mode data is rebuilt from the full
     * camera list, keeping only cameras marked favourite.
     */
    ValueEventListener clientCamerasAdd = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // addData is rebuilt from scratch on each update, so it always mirrors the current
            // itemsAdd children.
            addData.clear();

            final ArrayList<ClientCamera> list = new ArrayList<>();

            // Copying the full list first lets data be cleared and refilled in itemsAdd order.
            if (onlyFavorite) {
                // In normal mode data keeps what the items listener put there, and only addData
                // changes.
                list.addAll(allData);
                data.clear();
            }

            if (dataSnapshot!=null) {
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    ClientCameraAddData model = postSnapshot.getValue(ClientCameraAddData.class);
                    addData.add(model);

                    // A null favourite flag counts as not favourite. Matching is by cameraId, and
                    // the first match wins. For example, with allData A, B, C and itemsAdd entries
                    // C (favourite), A (favourite) and B (not favourite), data becomes C, A. An
                    // itemsAdd id with no matching camera adds nothing.
                    if (onlyFavorite && model.getIsFavorite()!=null && model.getIsFavorite()){
                        for (ClientCamera clientCamera: list){
                            if(model.getCameraId().equals(clientCamera.getCameraId())){
                                data.add(clientCamera);
                                break;
                            }
                        }
                    }
                }
            }

            // A new view starts with no adapter, so the first update creates one. Later updates
            // hand the adapter the same shared lists, which were already changed in place.
            if (recyclerView.getAdapter() == null) {
                adapter = new ParkingAdapter(getActivity(), data, addData);
                recyclerView.setAdapter(adapter);
            }
            else {
                ((ParkingAdapter)recyclerView.getAdapter()).data=data;
                ((ParkingAdapter)recyclerView.getAdapter()).addData=addData;
            }
            // notifyDataSetChanged redraws every row. Finer-grained updates are not possible here
            // because the lists are rebuilt wholesale.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
}
