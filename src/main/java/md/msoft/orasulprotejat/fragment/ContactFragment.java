/*
 * Builds the contact screen from its layout and fills only the site field, with
 * ApiConstants.SITE_URL; the phone and e-mail come from the layout as they are.
 */
package md.msoft.orasulprotejat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.api.ApiConstants;

/**
 * Shows how to reach the service: its site, phone and e-mail, each a tappable link.
 */
public class ContactFragment extends Fragment {

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        ((TextView) v.findViewById(R.id.tvSite)).setText(ApiConstants.SITE_URL);
        return v;
    }
}
