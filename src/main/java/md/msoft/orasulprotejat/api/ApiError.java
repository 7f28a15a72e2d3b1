/*
 * Represents a failed request as a Type plus a user-facing message. Each factory pairs one Type
 * with one string resource read through MainApplication.context, so that context must be set
 * before any factory runs. The string constants at the end hold simple class names of network
 * exceptions and the word Canceled.
 */
package md.msoft.orasulprotejat.api;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;

public class ApiError {

    public enum Type {
        API,
        NO_CONNECTION,
        NO_RESPONSE
    }


    public String errorMessage;
    public Type type;

    public ApiError(Type type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /**
     * Error like any problems with webservice side
     */
    public static ApiError createServiceError() {
        return new ApiError(Type.API, MainApplication.context.getString(R.string.error_service_error));
    }

    /**
     * Failing to reach the server and having no internet both use NO_CONNECTION, so only the
     * message text tells them apart.
     */
    public static ApiError createNoConnectionError() {
        return new ApiError(Type.NO_CONNECTION, MainApplication.context.getString(R.string.error_no_connection_to_server));
    }
    public static ApiError createNoInternetConnectionError() {
        return new ApiError(Type.NO_CONNECTION, MainApplication.context.getString(R.string.error_no_internet_connection));
    }

    public static ApiError createNoResponse(){
        return new ApiError(Type.NO_RESPONSE, MainApplication.context.getString(R.string.error_no_response));
    }

    public static final String CONNECT_EXCEPTION = "ConnectException";
    public static final String SOCKET_EXCEPTION = "SocketException";
    public static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";
    public static final String IOEXCEPTION_EXCEPTION = "IOException";
    public static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    public static final String CANCELED = "Canceled";


}
