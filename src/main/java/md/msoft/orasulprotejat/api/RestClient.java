/*
 * Builds the one shared ApiInterface and stores it in a static field, which stays null until init
 * runs. Requests give up after 20 seconds when connecting and after 30 seconds on a read.
 */
package md.msoft.orasulprotejat.api;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    public static ApiInterface apiInterface;


    private RestClient() {
    }

    public static void init() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS);


       OkHttpClient baseClient = okHttpClientBuilder
                .build();

        // Retrofit rejects a base URL without a trailing slash, so an api.base.url override must
        // end in one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(baseClient)
                .build();

        apiInterface = retrofit.create(ApiInterface.class);

    }


    private static Interceptor prepareLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        return logging;
    }
}
