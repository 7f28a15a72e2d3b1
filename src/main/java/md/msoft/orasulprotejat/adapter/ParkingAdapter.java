/*
 * Binds each parking camera row of a RecyclerView by pairing a ClientCamera with its per-client
 * extra data, matched by camera id. Each row shows a snapshot, a free-places count, a title and
 * favorite and car flags, and a tap sends the row's stream links to ViewCameraActivity. Snapshots
 * come from a shared thumbnail cache, from a background HTTP fetch, or from ImageLoader when the
 * extra data carries a snapshot URL. Row buttons refresh the free-places count through the REST
 * client and write title, car count, favorite and car changes to the database under clientCameras,
 * the client id and itemsAdd. Small tag objects stored on the views carry each row's state from
 * bind time to the click handlers, and several callbacks cast the context to MainActivity.
 */
package md.msoft.orasulprotejat.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.activity.ViewCameraActivity;
import md.msoft.orasulprotejat.api.ApiConstants;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.model.CameraLink;
import md.msoft.orasulprotejat.data.model.ClientCamera;
import md.msoft.orasulprotejat.data.model.ClientCameraAddData;
import md.msoft.orasulprotejat.data.result.CountAvtoResult;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.repository.PreferenceRepository;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the context and both lists by reference, so a caller that changes data or addData
 * afterwards changes what the next bind sees.
 */
public class ParkingAdapter extends RecyclerView.Adapter<ParkingAdapter.ClientCameraViewHolder> {

    private Context context = null;
    /**
     * Row source with one row per element, in order; getItemCount and onBindViewHolder read it by
     * position.
     */
    public ArrayList<ClientCamera> data = null;
    /**
     * Extra per-camera data found by camera id in onBindViewHolder, so it need not line up with
     * data by position or size.
     */
    public ArrayList<ClientCameraAddData> addData = null;
    /**
     * Decoded snapshots keyed by camera id, filled by the background fetch in bind and read on
     * later binds, so a row scrolled back into view reuses its image without a new request.
     */
    private Map<String, Bitmap> photoThumbnails = Collections.synchronizedMap(new HashMap<>());

    /**
     * Stores the given references without copying. The callbacks in bind cast context to
     * MainActivity, so it must be one.
     */
    public ParkingAdapter(Context context, ArrayList<ClientCamera> data, ArrayList<ClientCameraAddData> addData) {
        this.context = context;
        this.data = data;
        this.addData = addData;
    }

    @Override
    public ClientCameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is set once per inflated view and reads the tag at click time, so it
        // launches the link pair set by the latest bind of that view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_parking, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is a two-element array holding the non-HD link and then the HD link, or
                // null for a camera with no links, as set at the end of bind.
                String[] rtsp = (String[]) v.getTag();
                Intent intent = new Intent(context, ViewCameraActivity.class);
                intent.putExtra("url", rtsp);
                context.startActivity(intent);
            }
        });

        return new ClientCameraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClientCameraViewHolder holder, int position) {
        ClientCamera item = data.get(position);
        ClientCameraAddData clientCameraAdd = new ClientCameraAddData();
        clientCameraAdd.setCameraId(item.getCameraId());

        // This is a linear search by camera id on every bind. When there is no match, an empty
        // entry for the camera is passed on: no snapshot URL, unknown free places, no flags.
        for (ClientCameraAddData addItem : addData)
            if(addItem.getCameraId().equals(item.getCameraId())){
                clientCameraAdd = addItem;
                break;
            }

     holder.bind(item, clientCameraAdd);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Appends rather than replaces, so passing the same items twice shows them twice and a full
     * reload needs clearItems first; every row is redrawn because the whole set is signalled as
     * changed.
     */
    public void setItems(Collection<ClientCamera> newItems) {
        data.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list in place, which also empties the list the caller passed to the
     * constructor.
     */
    public void clearItems() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Inner class, so bind reaches the adapter's context and thumbnail map directly.
     */
    class ClientCameraViewHolder extends RecyclerView.ViewHolder {
        private View itemView = null;

        public ClientCameraViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        /**
         * Redraws every part of the row and reinstalls every button listener, each capturing this
         * camera's id and extra data, so a recycled view takes its state from this call.
         */
        public void bind(ClientCamera clientCamera, ClientCameraAddData clientCameraAdd) {

            //Делаем снимок
            List<CameraLink> links = clientCamera.getLinks();
            // The thumbnail cache is keyed by the camera id of the first link, or the camera's own
            // id when it has no links, and the refresh and edit actions below capture this value.
            String cameraId = links.isEmpty() ? clientCamera.getCameraId() : links.get(0).getCameraId();
            // A snapshot that arrives after the row is bound to another camera is not shown.
            itemView.setTag(R.id.camSnapShort, clientCamera);
            Bitmap bitmap = photoThumbnails.get(cameraId);
            // Three cases. With no cached bitmap and no snapshot URL, the image is fetched. A
            // snapshot URL wins and is loaded through ImageLoader even when a bitmap is cached.
            // Otherwise the cached bitmap is shown at once.
            if (bitmap == null && clientCameraAdd.getUrlSnapshort() == null) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(ApiConstants.CAMERA_HOST + "/api/mobile/snapshort?cameraId=" + cameraId).build();

                // The call is queued asynchronously, so bind returns before the image arrives and
                // the row keeps its previous image until then.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // decodeStream yields null for bytes that are not an image; a later get
                        // then returns null again, so the next bind for this camera fetches again.
                        final Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                        // The response is closed only after decoding, because closing it first
                        // would cut off the body stream.
                        response.close();
                        // The map is shared by every row and is written here from a background
                        // thread while bind reads it on the main thread, so it is synchronized.
                        photoThumbnails.put(cameraId, bmp);

                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            public void run() { // этот метод выполнится в главном потоке
                                // Identity comparison: the image is set only while the row still
                                // holds the same ClientCamera instance that this bind stored.
                                if (itemView.getTag(R.id.camSnapShort) != clientCamera)
                                    return;
                                ((ImageView) itemView.findViewById(R.id.camSnapShort)).setImageBitmap(bmp);
                                itemView.findViewById(R.id.imagePlay).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            } else {
                // Reached here with a null URL only when a cached bitmap exists, because the outer
                // test failed only on the bitmap.
                if (clientCameraAdd.getUrlSnapshort() == null) {
                    ((ImageView) itemView.findViewById(R.id.camSnapShort)).setImageBitmap(bitmap);
                    itemView.findViewById(R.id.imagePlay).setVisibility(View.VISIBLE);
                } else {
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        public void run() { // этот метод выполнится в главном потоке

                            // The snapshot URL is a path appended to CAMERA_HOST, and ImageLoader
                            // loads it and sets it on this row's ImageView asynchronously.
                            ImageLoader.getInstance().displayImage(ApiConstants.CAMERA_HOST + clientCameraAdd.getUrlSnapshort(), (ImageView) itemView.findViewById(R.id.camSnapShort));
                        }
                    });
                }
            }

            //Кнопки и счетчик свободных мест
            ImageView btEditCamTitle = (ImageView) itemView.findViewById(R.id.btEditCamTitle);
            ImageView btFavoriteCam = (ImageView) itemView.findViewById(R.id.btFavoriteCam);
            ImageView btCar = (ImageView) itemView.findViewById(R.id.btCar);
            ImageView btRefreshFreePlaces = (ImageView) itemView.findViewById(R.id.btRefreshFreePlaces);
            ImageView btEditTotalParkingPlaces = (ImageView) itemView.findViewById(R.id.btEditTotalParkingPlaces);

            // -1 marks an unknown count and shows "?", while any other value is shown as is, with
            // positive counts drawn in colorRed; getFreePlaces is unboxed here, so it must not be
            // null.
            if (clientCameraAdd.getFreePlaces() != -1) {
                ((TextView) itemView.findViewById(R.id.lbFreePlaces)).setText(clientCameraAdd.getFreePlaces().toString());

                if (clientCameraAdd.getFreePlaces() > 0)
                    ((TextView) itemView.findViewById(R.id.lbFreePlaces)).setTextColor(context.getResources().getColor(R.color.colorRed));
            } else {
                ((TextView) itemView.findViewById(R.id.lbFreePlaces)).setText("?");
            }
            // Hidden on each bind so that a spinner from a refresh on a previous camera does not
            // stay on the recycled row.
            final ProgressBar pbRefresh = (ProgressBar) itemView.findViewById(R.id.pbRefresh);
            pbRefresh.setVisibility(View.GONE);

            // Hidden when the stored preference denies car-counting access.
            if(!PreferenceRepository.current().getAccessToCountCar())
                btCar.setVisibility(View.GONE);

            // These tags hand this row's extra data to the edit dialog at click time.
            btEditTotalParkingPlaces.setTag(clientCameraAdd);
            btRefreshFreePlaces.setTag(clientCameraAdd);

            btRefreshFreePlaces.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The body is a map with a one-element list, e.g. {cameraIds: [id]}, so the
                    // reply's result list is read at index 0.
                    HashMap<String, Object> request = new HashMap<>();
                    ArrayList<String> cIds = new ArrayList<>();
                    cIds.add(cameraId);
                    request.put("cameraIds", cIds);

                    pbRefresh.setVisibility(View.VISIBLE);

                    // Retrofit on Android delivers these callbacks on the main thread, so the
                    // label and the spinner are changed directly.
                    RestClient.apiInterface.countAuto(request).enqueue(new retrofit2.Callback<CountAvtoResult>() {
                        @Override
                        public void onResponse(retrofit2.Call<CountAvtoResult> call, retrofit2.Response<CountAvtoResult> response) {
                            if (response.isSuccessful()) {
                                // Free places are the configured car count minus the counted cars
                                // in the reply, clamped at zero. With a car count of 20, a reply
                                // count of 5 gives 15, drawn in red; a reply count of 23 gives -3,
                                // shown as 0 with no change of color.
                                Integer count = clientCameraAdd.getCarCount() - Integer.valueOf(response.body().result.get(0).count);
                                if(count<0)
                                    count = 0;
                                else
                                    ((TextView) itemView.findViewById(R.id.lbFreePlaces)).setTextColor(context.getResources().getColor(R.color.colorRed));

                                ((TextView) itemView.findViewById(R.id.lbFreePlaces)).setText(count.toString());

                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    public void run() { // этот метод выполнится в главном потоке
                                        ImageLoader.getInstance().displayImage(ApiConstants.CAMERA_HOST + response.body().result.get(0).url, (ImageView) itemView.findViewById(R.id.camSnapShort));
                                    }
                                });
                            }

                            // The spinner is hidden after an unsuccessful response as well as
                            // after a successful one.
                            pbRefresh.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(retrofit2.Call<CountAvtoResult> call, Throwable t) {

                            // A network failure only hides the spinner, and the labels keep their
                            // values.
                            pbRefresh.setVisibility(View.GONE);
                        }
                    });
                }
            });

            btEditTotalParkingPlaces.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v2) {

                    // Builds the input dialog in code, placing the EditText inside a LinearLayout
                    // so its margins, given in pixels, take effect.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.edit_title));

                    final EditText editText = new EditText(context);
                    // getIdentifier resolves the background drawable by its full package:type/name
                    // string at run time and returns 0 if no such resource exists.
                    editText.setBackgroundResource(context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/text_edit_gray", null, null));

                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(24, 24, 24, 24);

                    LinearLayout container = new LinearLayout(context);
                    container.addView(editText, lparams);

                    // Prefilled with the car count from the button's tag, which holds the extra
                    // data of the camera bound when the click happens.
                    editText.setText(((ClientCameraAddData)v2.getTag()).getCarCount().toString());

                    builder.setView(container);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Integer.valueOf throws NumberFormatException on empty or non-numeric
                            // text, so the label and the update change only when the text parses.
                            Integer carCount;
                            try {
                                carCount = Integer.valueOf(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }
                            ((TextView) itemView.findViewById(R.id.lbTotalParkingPlaces)).setText(editText.getText().toString());

                            Map<String, Object> postValues = new HashMap<>();
                            postValues.put("CarCount", carCount);
                            // The node key is the camera id from the tag, while the CameraId field
                            // stores the cameraId captured at bind, which is the first link's id
                            // when the camera has links.
                            postValues.put("CameraId", cameraId);

                            // Writes the parsed count under clientCameras, then the stored client
                            // id, then itemsAdd, then the camera id.
                            MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").child(((ClientCameraAddData)v2.getTag()).getCameraId()).updateChildren(postValues);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel closes the dialog without touching the label or the database.
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            btEditCamTitle.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v2) {

                    // Uses the same dialog layout as the car-count editor.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.edit_title));

                    final EditText editText = new EditText(context);
                    editText.setBackgroundResource(context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/text_edit_gray", null, null));

                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(24, 24, 24, 24);

                    LinearLayout container = new LinearLayout(context);
                    container.addView(editText, lparams);

                    // The CameraTitle tag carries the shown title and its TextView, so OK can
                    // update the visible title without a rebind.
                    editText.setText(((CameraTitle)v2.getTag()).getCameraTitle());

                    builder.setView(container);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CameraTitle)v2.getTag()).getCamNameTextView().setText(editText.getText().toString());

                            Map<String, Object> postValues = new HashMap<>();
                            postValues.put("CamName", editText.getText().toString());
                            postValues.put("CameraId", cameraId);

                            // Written as CamName, the field that bind checks first when choosing
                            // the title.
                            MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").child(((CameraTitle)v2.getTag()).getCameraId()).updateChildren(postValues);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            btFavoriteCam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag holds the state from before this click, so a favorite camera gets
                    // the empty icon and a non-favorite camera gets the filled one.
                    int indFavorite = (((CameraFavorite) v.getTag()).getIsFavorite()) ?
                            context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_favorite_empty_24dp", null, null) :
                            context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_favorite_feel_24dp", null, null);

                    ((ImageView) v).setImageResource(indFavorite);

                    v.setTag(new CameraFavorite(((CameraFavorite) v.getTag()).getCameraId(), !((CameraFavorite) v.getTag()).getIsFavorite(), !((CameraFavorite) v.getTag()).getIsCar()));

                    Map<String, Object> postValues = new HashMap<>();
                    // Read from the replacement tag just set, so the written value is the opposite
                    // of the state before the click.
                    postValues.put("IsFavorite", ((CameraFavorite) v.getTag()).getIsFavorite());
                    postValues.put("CameraId", cameraId);

                    MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").child(((CameraFavorite) v.getTag()).getCameraId()).updateChildren(postValues);
                }
            });

            btCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // As with the favorite button, the pre-click tag picks the icon, so a set flag
                    // switches to the empty drawable.
                    int indCar = (((CameraFavorite) v.getTag()).getIsCar()) ?
                            context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_car_empty_24dp", null, null) :
                            context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_car_feel_24dp", null, null);

                    ((ImageView) v).setImageResource(indCar);

                    v.setTag(new CameraFavorite(((CameraFavorite) v.getTag()).getCameraId(), !((CameraFavorite) v.getTag()).getIsFavorite(), !((CameraFavorite) v.getTag()).getIsCar()));

                    Map<String, Object> postValues = new HashMap<>();
                    // Read from the replacement tag, so the written value is the negation of the
                    // pre-click car flag.
                    postValues.put("IsCar", ((CameraFavorite) v.getTag()).getIsCar());
                    postValues.put("CameraId", cameraId);

                    MainApplication.database.getReference("clientCameras").child(PreferenceRepository.current().getClientId()).child("itemsAdd").child(((CameraFavorite) v.getTag()).getCameraId()).updateChildren(postValues);
                }
            });

            String title = null;
            // A stored CamName wins. Otherwise the Romanian name is used when the preferred locale
            // code is RO in any letter case, and the Russian name in every other case.
            if (clientCameraAdd != null && clientCameraAdd.getCamName() != null)
                title = clientCameraAdd.getCamName();
            else {
                if (LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO"))
                    title = clientCamera.getCamNameRo();
                else
                    title = clientCamera.getCamNameRu();
            }

            ((TextView) itemView.findViewById(R.id.camItemTitle)).setText(title);
            // Keys the title editor's write by the camera's own id rather than by the first link's
            // id.
            itemView.findViewById(R.id.btEditCamTitle).setTag(new CameraTitle(clientCamera.getCameraId(), title, ((TextView) itemView.findViewById(R.id.camItemTitle))));
            Boolean favorite = false;
            Boolean isCar = false;

            // A missing flag counts as false.
            if (clientCameraAdd != null) {
                // Copied only when non-null, so the flags passed to the button tags are never
                // null.
                if (clientCameraAdd.getIsFavorite() != null)
                    favorite = clientCameraAdd.getIsFavorite();

                if (clientCameraAdd.getIsCar() != null)
                    isCar = clientCameraAdd.getIsCar();

                ((TextView) itemView.findViewById(R.id.lbTotalParkingPlaces)).setText(String.valueOf(clientCameraAdd.getCarCount()));
            }

            // Both toggles start from the same flags. Afterwards each button keeps its own tag,
            // which its clicks replace.
            itemView.findViewById(R.id.btFavoriteCam).setTag(new CameraFavorite(clientCamera.getCameraId(), favorite, isCar));
            itemView.findViewById(R.id.btCar).setTag(new CameraFavorite(clientCamera.getCameraId(), favorite, isCar));

            // Picks the filled drawable when the flag is set. This mapping is the reverse of the
            // one in the click handlers, which read the pre-click state.
            int indFavorite = (favorite) ?
                    context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_favorite_feel_24dp", null, null) :
                    context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_favorite_empty_24dp", null, null);
            ((ImageView) itemView.findViewById(R.id.btFavoriteCam)).setImageResource(indFavorite);

            int indCar = (isCar) ?
                    context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_car_feel_24dp", null, null) :
                    context.getResources().getIdentifier("md.msoft.orasulprotejat:drawable/ic_car_empty_24dp", null, null);
            ((ImageView) itemView.findViewById(R.id.btCar)).setImageResource(indCar);

            // Builds the pair read by the row click, with index 0 for the non-HD link and index 1
            // for the HD link. For example, one HD link gives {null, link}, and two links whose
            // first is HD put the second link first.
            switch (clientCamera.getLinks().size()) {
                case 0:
                    // A camera with no links passes a null url extra to the viewer.
                    itemView.setTag(null);
                    break;
                case 1:
                    if (clientCamera.getLinks().get(0).getIsHD())
                        itemView.setTag(new String[]{null, clientCamera.getLinks().get(0).getRtspLink()});
                    else
                        itemView.setTag(new String[]{clientCamera.getLinks().get(0).getRtspLink(), null});
                    break;
                case 2:
                    if (clientCamera.getLinks().get(0).getIsHD())
                        itemView.setTag(new String[]{clientCamera.getLinks().get(1).getRtspLink(), clientCamera.getLinks().get(0).getRtspLink()});
                    else
                        itemView.setTag(new String[]{clientCamera.getLinks().get(0).getRtspLink(), clientCamera.getLinks().get(1).getRtspLink()});
                    break;
            }
        }
    }

    /**
     * Tag for the title button: the id used as the database node key, the title shown at bind, and
     * the TextView that the edit dialog updates.
     */
    private class CameraTitle {
        private String CameraId;
        private String CameraTitle;
        private TextView CamNameTextView;

        public CameraTitle(String cameraId, String cameraTitle, TextView camNameTextView){
            CameraId = cameraId;
            CameraTitle = cameraTitle;
            CamNameTextView = camNameTextView;
        }

        public TextView getCamNameTextView() {
            return CamNameTextView;
        }

        public void setCamNameTextView(TextView value) {
            CamNameTextView = value;
        }

        public String getCameraId() {
            return CameraId;
        }

        public void setCameraId(String value) {
            CameraId = value;
        }

        public String getCameraTitle() {
            return CameraTitle;
        }

        public void setCameraTitle(String value) {
            CameraTitle = value;
        }
    }

    /**
     * Flag state stored on the favorite and car buttons; the click handlers replace it with a new
     * instance on each click.
     */
    private class CameraFavorite {
        private String CameraId;
        /**
         * Boxed flags; bind and the click handlers supply only non-null values, since missing
         * flags default to false.
         */
        private Boolean IsFavorite;
        private Boolean IsCar;

        public CameraFavorite(String cameraId, Boolean isFavorite, Boolean isCar){
            CameraId = cameraId;
            IsFavorite = isFavorite;
            IsCar = isCar;
        }

        public String getCameraId() {
            return CameraId;
        }

        public void setCameraId(String value) {
            CameraId = value;
        }

        public Boolean getIsFavorite() {
            return IsFavorite;
        }

        public void setIsFavorite(Boolean value) {
            IsFavorite = value;
        }

        public Boolean getIsCar() {
            return IsCar;
        }

        public void setIsCar(Boolean value) {
            IsCar = value;
        }
    }
}
