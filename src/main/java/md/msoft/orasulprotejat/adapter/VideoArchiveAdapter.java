/*
 * Shows video-archive requests in a RecyclerView and opens a request's detail screen when its row
 * is tapped. Each bound row carries its request as the view tag, and the click listener, set once
 * when the view is created, reads that tag, so a tap opens whatever request was bound last. The
 * detail fragment gets the request id through its factory and the other fields through an argument
 * bundle. It then replaces the main fragment container and goes on the back stack. The adapter's
 * context must be a MainActivity.
 */
package md.msoft.orasulprotejat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.data.model.RequestVideoArchive;
import md.msoft.orasulprotejat.fragment.AddRequestForVideoArchiveFragment;

public class VideoArchiveAdapter extends RecyclerView.Adapter<VideoArchiveAdapter.VideoArchiveViewHolder> {
    private Context context;

    /**
     * Shared by reference with the caller; setItems and clearItems change it in place.
     */
    public ArrayList<RequestVideoArchive> data;

    public VideoArchiveAdapter(Context context, ArrayList<RequestVideoArchive> data) {
        super();
        this.context = context;
        this.data = data;
    }

    @Override
    public VideoArchiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_request_video_archive, parent, false);
        // One listener per created view. It reads the tag written by bind instead of capturing a
        // position, so it stays correct when the view is reused for another row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestVideoArchive item = (RequestVideoArchive) v.getTag();
                // Both casts throw ClassCastException unless the context is a MainActivity.
                FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                ((MainActivity)context).setTitle(context.getResources().getString(R.string.fragment_view_request_video_archive_title));
                Fragment fragment = AddRequestForVideoArchiveFragment.newInstance(item.getRequestId());
                // setArguments below installs this bundle as the fragment's arguments, replacing
                // whatever bundle the fragment held before.
                Bundle bundle = new Bundle();
                bundle.putString("timeRequest", item.getTimeRequest());
                bundle.putString("whatHappen", item.getWhatHappen());
                bundle.putString("wichCamera", item.getWichCamera());
                bundle.putString("downloadUrl", item.getDownloadUrl());
                bundle.putInt("status", item.getStatus());
                fragment.setArguments(bundle);
                // Adding to the back stack lets Back pop the detail screen and show the list
                // again.
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack("tag").commit();
            }
        });
        return new VideoArchiveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoArchiveAdapter.VideoArchiveViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Appends to the current items instead of replacing them: 3 existing plus 2 added give 5 rows.
     * Call clearItems first to show only the new list.
     */
    public void setItems(Collection<RequestVideoArchive> list) {
        data.addAll(list);
        // No ranges are reported, so every visible row is bound again.
        notifyDataSetChanged();
    }

    public void clearItems() {
        data.clear();
        notifyDataSetChanged();
    }

    class VideoArchiveViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        public VideoArchiveViewHolder(View view) {
            super(view);
            itemView = view;
        }

        public void bind(RequestVideoArchive item) {
            // The tag must be set here for the click listener created in onCreateViewHolder to
            // find the request.
            itemView.setTag(item);

            Calendar calendar = Calendar.getInstance();
            // The quoted T and Z are matched as literal characters, so the timestamp is read in
            // the device's default time zone, and it must include the milliseconds part to parse.
            SimpleDateFormat fDateBDString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            SimpleDateFormat fDateClientString = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            try {
                // A string whose start does not fit the pattern throws ParseException; the catch
                // below shows a placeholder so the row still binds.
                Date dt = fDateBDString.parse(item.getDateCreated());
                String formattedTime = fDateClientString.format(dt);
                ((TextView) itemView.findViewById(R.id.tvDataRequest)).setText(formattedTime);
            } catch (ParseException e) {
                ((TextView) itemView.findViewById(R.id.tvDataRequest)).setText("???");
                e.printStackTrace();
            }

            // Statuses 0 to 4 map to their string resources; any other value leaves the status
            // label empty.
            String stats = "";
            switch (item.getStatus()) {
                case 0:
                    stats = context.getResources().getString(R.string.status_0);
                    break;
                case 1:
                    stats = context.getResources().getString(R.string.status_1);
                    break;
                case 2:
                    stats = context.getResources().getString(R.string.status_2);
                    break;
                case 3:
                    stats = context.getResources().getString(R.string.status_3);
                    break;
                case 4:
                    stats = context.getResources().getString(R.string.status_4);
                    break;
            }

            ((TextView) itemView.findViewById(R.id.tvStatusRequest)).setText(stats);
        }
    }
}
