package md.msoft.orasulprotejat.utils;

import android.util.Log;

import md.msoft.orasulprotejat.api.ApiError;
import md.msoft.orasulprotejat.data.event.ErrorEvent;

import org.greenrobot.eventbus.EventBus;

public class CallbackErrorHandler {
    public static void ErrorHandler(Throwable t) {
        if (t != null)
            Log.e("OrasulProtejat", "onFailure: " + t.getClass().getSimpleName() + ", " + t.getMessage());

        // Classes are matched by simple name only, so subclasses such as ConnectException or
        // UnknownHostException are told apart, and IOException or SocketException post no event.
        if (t != null && ("IOException".equals(t.getClass().getSimpleName()) || "SocketException".equals(t.getClass().getSimpleName()))) {
            Log.e("OrasulProtejat", "API call checkClient is canceled");
        } else if (t != null && "SocketTimeoutException".equals(t.getClass().getSimpleName())) {
            Log.e("OrasulProtejat", "onFailure.createNoResponse");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createNoResponse().errorMessage));
        } else if (t != null && "UnknownHostException".equals(t.getClass().getSimpleName())) {
            Log.e("OrasulProtejat", "onFailure.createNoInternetConnectionError");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createNoInternetConnectionError().errorMessage));
        } else if (t != null && "ConnectException".equals(t.getClass().getSimpleName())) {
            Log.e("OrasulProtejat", "onFailure.createNoConnectionError");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createNoConnectionError().errorMessage));
        } else {
            Log.e("OrasulProtejat", "onFailure.createServiceError");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createServiceError().errorMessage));
        }
    }
}
