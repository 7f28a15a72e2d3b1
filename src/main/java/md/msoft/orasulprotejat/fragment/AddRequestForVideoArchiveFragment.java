/*
 * Shows a three-field form for a video-archive request and saves it to the Firebase node
 * clientRequestsVideoArchive under requestId. requestId comes from newInstance, where a null
 * argument creates a fresh random id, and it survives recreation through the saved instance state.
 * When arguments are set, the form is filled from them. Any status other than 0 makes the form
 * read-only, and status 3 also shows a download link with a share button. Saving validates the
 * fields, asks for confirmation, merges the fields into the record, and then shows a dialog whose
 * OK button leaves the screen.
 */
package md.msoft.orasulprotejat.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.activity.MainActivity;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.AppUtils;

public class AddRequestForVideoArchiveFragment extends Fragment implements View.OnClickListener{





    /**
     * The three inputs are read both for validation and for the saved record, so their text is
     * exactly what gets stored.
     */
    private EditText edTimeRequest,edWhatHappen,edWichCamera;
    private ImageView imgShared;

    /**
     * The link label and the link stay hidden unless the request has status 3.
     */
    private TextView tvDowbloadUrlText,tvDowbloadUrl;

    private final int REQUEST_CALL_PHONE = 9;
    /**
     * This is both the child key of the record and its requestId field, so saving the same
     * fragment twice overwrites one node rather than adding a second. It is not put in the
     * arguments bundle, which is why onSaveInstanceState has to keep it.
     */
    public  String requestId;



    /**
     * A null id starts a new request; a given id reopens an existing record, so a save updates
     * that record. No arguments are set here, so the form stays empty and editable unless
     * arguments are supplied separately with setArguments.
     */
    public static AddRequestForVideoArchiveFragment newInstance(String requestId) {
        AddRequestForVideoArchiveFragment fragment = new AddRequestForVideoArchiveFragment();
        if (requestId==null)
            fragment.requestId= AppUtils.createRandomUUID();
        else
            fragment.requestId=requestId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates gets its id back from the state saved below.
        if (savedInstanceState != null)
            requestId = savedInstanceState.getString("requestId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated fragment is built without newInstance, so without this line requestId would
        // be null and the next save would have no key.
        outState.putString("requestId", requestId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view =inflater.inflate(R.layout.fragment_add_request_video_archive, container, false);
        // The click is routed to this class's onClick(View), which handles only this button's id.
        view.findViewById(R.id.btSaveRequestVideoArchive).setOnClickListener(this);



            edTimeRequest=view.findViewById(R.id.edTimeRequest);
            edWhatHappen=view.findViewById(R.id.edWhatHappen);
            edWichCamera=view.findViewById(R.id.edWichCamera);

            tvDowbloadUrlText= view.findViewById(R.id.tvDowbloadUrlText);
            tvDowbloadUrl=view.findViewById(R.id.tvDowbloadUrl);
            imgShared=view.findViewById(R.id.imgShared);
            // All three link views start hidden; only the status 3 branch below reveals them.
            tvDowbloadUrlText.setVisibility(View.GONE);
            tvDowbloadUrl.setVisibility(View.GONE);
            imgShared.setVisibility(View.GONE);

            Bundle bundle= getArguments();

            // With no arguments the request is treated as new: the fields stay editable, nothing
            // is prefilled and the action bar is left unchanged.
            if (bundle != null) {
                // A missing status reads as -1, which counts as non-zero, so the form is locked.
                // For example, status 0 leaves the form editable with the save button shown,
                // status 1 locks it, and status 3 locks it and adds the link.
                if (bundle.getInt("status",-1)!=0){
                    edTimeRequest.setEnabled(false);
                    edWhatHappen.setEnabled(false);
                    edWichCamera.setEnabled(false);
                    view.findViewById(R.id.btSaveRequestVideoArchive).setVisibility(View.GONE);
                }
                if (bundle.getInt("status",-1)==3) {
                    tvDowbloadUrlText.setVisibility(View.VISIBLE);
                    tvDowbloadUrl.setVisibility(View.VISIBLE);
                    imgShared.setVisibility(View.VISIBLE);
                    // Without a URL the text says so and the share icon is hidden again, so
                    // sharing is never offered for an empty link.
                    if (bundle.getString("downloadUrl")==null) {
                        tvDowbloadUrl.setText(getString(R.string.url_not_found));
                        imgShared.setVisibility(View.GONE);
                    }
                    else
                         tvDowbloadUrl.setText(Html.fromHtml(String.format("<a href='%s'>%s</a>", bundle.getString("downloadUrl"),bundle.getString("downloadUrl"))));
                    // Without a LinkMovementMethod the anchor would render but not respond to
                    // taps.
                    tvDowbloadUrl.setMovementMethod(LinkMovementMethod.getInstance());


                    // The URL is read from the bundle when the icon is tapped. It is sent as plain
                    // text through ACTION_SEND, and the chooser lets the user pick the receiving
                    // app.
                    imgShared.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(getActivity(),getString(R.string.wait),Toast.LENGTH_SHORT).show();
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            String shareBody = bundle.getString("downloadUrl");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Download link");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sharingIntent, "Share via"));
                        }
                    });


                }
                ((MainActivity) getActivity()).toggle.setDrawerIndicatorEnabled(false);
                ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
                // The menu may not have been created yet, so the delete item is shown only if it
                // already exists.
                if (((MainActivity) getActivity()).mainMenu != null)
                     ((MainActivity) getActivity()).mainMenu.findItem(R.id.mi_delete).setVisible(true);


                // The bundle keys timeRequest, whatHappen and wichCamera match the keys written
                // into the saved record below.
                edTimeRequest.setText(bundle.getString("timeRequest"));
                edWhatHappen.setText(bundle.getString("whatHappen"));
                edWichCamera.setText(bundle.getString("wichCamera"));
            }

           //  for android api>=24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                 ((TextView)view.findViewById(R.id.tvAgreement)).setText(Html.fromHtml(getString(R.string.agreement),Html.FROM_HTML_MODE_COMPACT));
            } else {
                ((TextView)view.findViewById(R.id.tvAgreement)).setText(Html.fromHtml(getString(R.string.agreement)));
            }


        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btSaveRequestVideoArchive) {
            // Fields are checked in on-screen order. The first empty one gets focus and a toast
            // and stops the save. Only length is checked, so a field containing only spaces
            // passes.
            if (edTimeRequest.getText().toString().isEmpty()) {
                edTimeRequest.requestFocus();
                Toast.makeText(getActivity(), getString(R.string.field_must_filled), Toast.LENGTH_LONG).show();
                return;
            }
            if (edWhatHappen.getText().toString().isEmpty()) {
                edWhatHappen.requestFocus();
                Toast.makeText(getActivity(), getString(R.string.field_must_filled), Toast.LENGTH_LONG).show();
                return;
            }
            if (edWichCamera.getText().toString().isEmpty()) {
                edWichCamera.requestFocus();
                Toast.makeText(getActivity(), getString(R.string.field_must_filled), Toast.LENGTH_LONG).show();
                return;
            }

            // Choosing No simply closes the dialog, and nothing is written.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.save_request_confirm))
                    .setNegativeButton(getString(R.string.no), null)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Each map key becomes a child field of the record. updateChildren
                            // replaces only these keys and keeps any others already on the node.
                            Map<String, Object> request = new HashMap<>();
                            // The pattern puts a literal Z after the time, so the time is
                            // formatted in UTC.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));


                            request.put("requestId",requestId);
                            // Status 0 is the only value for which onCreateView leaves the form
                            // editable, so a saved request can be edited again when reopened.
                            request.put("status",0);
                            // The device's messaging token is stored with the request, next to the
                            // client id from preferences.
                            request.put("fmcToken", FirebaseInstanceId.getInstance().getToken());
                            request.put("dateCreated",simpleDateFormat.format(new Date()));
                            request.put("clientId", PreferenceRepository.current().getClientId());
                            request.put("timeRequest",edTimeRequest.getText().toString());
                            request.put("whatHappen",edWhatHappen.getText().toString());
                            request.put("wichCamera",edWichCamera.getText().toString());


                            // All requests share this node, and each one sits at its own requestId
                            // child.
                            final DatabaseReference databaseReference = MainApplication.database.getReference("clientRequestsVideoArchive");


                            // getRef() on this query resolves to clientRequestsVideoArchive
                            // itself, not a filtered view, so the write lands at
                            // clientRequestsVideoArchive/requestId.
                            Query query = databaseReference.orderByChild("requestId").equalTo(requestId);
                            // The write is asynchronous and its outcome is not observed; the
                            // confirmation dialog below opens straight away.
                            query.getRef().child(requestId).updateChildren(request);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(getString(R.string.info));
                            alertDialog.setMessage(getActivity().getString(R.string.request_saved));
                            alertDialog.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // OK leaves the form through the activity's back
                                            // handling.
                                            getActivity().onBackPressed();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }).show();

        }
    }

}
