/*
 * Loads the subscriber's payment list into a ListView from the REST abonentPayments call, keyed by
 * device id, Firebase token and locale. Pull-to-refresh clears the list and calls again. A non-200
 * reply becomes an ErrorEvent on the default EventBus, and this fragment, subscribed to that bus,
 * shows it as an alert dialog. Network failures go to CallbackErrorHandler. The EventBus
 * registration and the pending call both follow the view's lifetime: they are set up in
 * onCreateView and torn down in onDestroyView.
 */
package md.msoft.orasulprotejat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.adapter.PaymentAdapter;
import md.msoft.orasulprotejat.api.RestClient;
import md.msoft.orasulprotejat.data.event.ErrorEvent;
import md.msoft.orasulprotejat.data.result.AbonentPaymentResult;
import md.msoft.orasulprotejat.repository.PreferenceRepository;
import md.msoft.orasulprotejat.utils.CallbackErrorHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class PaymentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ImageView imgBarcode;
    private ListView list;
    private PaymentAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    // Held so onDestroyView can cancel it. Each load overwrites it, so only the latest call can be
    // cancelled.
    Call<AbonentPaymentResult> callPaymentResult;

    public static PaymentsFragment newInstance() {
        return new PaymentsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payments, container, false);

        list = (ListView) v.findViewById(R.id.listPayment);
        // Setting both the divider and its height to nothing removes row separators entirely.
        list.setDivider(null);
        list.setDividerHeight(0);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // This registration pairs with the unregister in onDestroyView. The pair must stay
        // balanced, because EventBus throws when the same subscriber registers twice.
        EventBus.getDefault().register(this);

        LoadPaymentsData();

        return v;
    }

    private void LoadPaymentsData() {
        swipeRefreshLayout.setRefreshing(true);
        callPaymentResult = RestClient.apiInterface.abonentPayments(
                PreferenceRepository.current().getDeviceId(),
                FirebaseInstanceId.getInstance().getToken(),
                PreferenceRepository.current().getLocaleCode());

        callPaymentResult.enqueue(new Callback<AbonentPaymentResult>() {
            @Override
            public void onResponse(Call<AbonentPaymentResult> call, Response<AbonentPaymentResult> response) {
                swipeRefreshLayout.setRefreshing(false);
                // Only an exact 200 is treated as success; any other code, 2xx included, takes the
                // error branch.
                if (response.code() == 200) {
                    ArrayList<AbonentPaymentResult.Info> arrayList = new ArrayList<>();

                    for (AbonentPaymentResult.Info item : response.body().data) {
                        arrayList.add(item);
                    }

                    // Each successful load builds a new adapter over a fresh copy of the response
                    // data, so onRefresh's clear never touches response objects.
                    adapter = new PaymentAdapter(PaymentsFragment.this.getActivity(), arrayList);
                    list.setAdapter(adapter);

                } else {
                    // Delivered to onEvent below, and to any other registered ErrorEvent
                    // subscriber.
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
                }
            }


            @Override
            public void onFailure(Call<AbonentPaymentResult> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                CallbackErrorHandler.ErrorHandler(t);
            }
        });
    }

    @Subscribe
    public void onEvent(ErrorEvent event) {
        // Runs on the posting thread, which here is the Retrofit callback thread (the main thread
        // on Android), so building a dialog is allowed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(event.errorText);
        builder.setPositiveButton("OK", null);
        builder.show();
        return;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        if (callPaymentResult != null && !callPaymentResult.isCanceled()) {
            callPaymentResult.cancel();
            callPaymentResult = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRefresh() {
        // Emptying the current list first leaves the screen blank while the reload runs, which
        // replaces the adapter when the reply arrives.
        if (adapter != null && adapter.data != null) {
            adapter.data.clear();
            adapter.notifyDataSetChanged();
        }
        LoadPaymentsData();
    }
}
