/*
 * Turns a failed API call's Throwable into a log line and, in most cases, an ErrorEvent posted on
 * the default EventBus. The error kind is chosen by comparing the exception's simple class name
 * with the ApiError constants, so a subclass with a different name counts as a generic service
 * error.
 */
package md.msoft.orasulprotejat.utils;

import android.util.Log;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.api.ApiError;
import md.msoft.orasulprotejat.data.event.ErrorEvent;

import org.greenrobot.eventbus.EventBus;

public class CallbackErrorHandler {
    public static void ErrorHandler(Throwable t) {
        if (t != null)
            Log.e(MainApplication.TAG, "onFailure: " + t.getClass().getSimpleName() + ", " + t.getMessage());

        // IO and socket exceptions are treated as a cancelled call: they are logged only and no
        // event is posted.
        if (t != null && (ApiError.IOEXCEPTION_EXCEPTION.equals(t.getClass().getSimpleName()) || ApiError.SOCKET_EXCEPTION.equals(t.getClass().getSimpleName()))) {
            Log.e(MainApplication.TAG, "API call checkClient is canceled");
        } else if (t != null && ApiError.SOCKET_TIMEOUT_EXCEPTION.equals(t.getClass().getSimpleName())) {
            Log.e(MainApplication.TAG, "onFailure.createNoResponse");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createNoResponse().errorMessage));
        } else if (t != null && ApiError.UNKNOWN_HOST_EXCEPTION.equals(t.getClass().getSimpleName())) {
            Log.e(MainApplication.TAG, "onFailure.createNoInternetConnectionError");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createNoInternetConnectionError().errorMessage));
        } else if (t != null && ApiError.CONNECT_EXCEPTION.equals(t.getClass().getSimpleName())) {
            Log.e(MainApplication.TAG, "onFailure.createNoConnectionError");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createNoConnectionError().errorMessage));
        } else {
            Log.e(MainApplication.TAG, "onFailure.createServiceError");
            EventBus.getDefault().post(new ErrorEvent(ApiError.createServiceError().errorMessage));
        }
    }
}
