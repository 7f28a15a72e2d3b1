/*
 * Declares the mobile API endpoints as Retrofit calls that RestClient.init turns into a working
 * implementation, and each method returns a Call the caller must execute or enqueue. Paths have no
 * leading slash, so they resolve under BASE_URL. POST bodies are free-form maps that Gson turns
 * into JSON, and every call except countAuto adds the language as the lang query parameter.
 */
package md.msoft.orasulprotejat.api;

import java.util.HashMap;

import md.msoft.orasulprotejat.data.result.AbonentInfoResult;
import md.msoft.orasulprotejat.data.result.AbonentPaymentResult;
import md.msoft.orasulprotejat.data.result.CheckAbonentResult;
import md.msoft.orasulprotejat.data.result.CountAvtoResult;
import md.msoft.orasulprotejat.data.result.GetFbTokenResult;
import md.msoft.orasulprotejat.data.result.RegisterAbonentResult;
import md.msoft.orasulprotejat.data.result.SendActivationCodeResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiInterface {

    @POST("Register")
    Call<RegisterAbonentResult> registerAbonent(@Body HashMap<String, Object> obj, @Query("lang") String lang);

    @GET("AbonentInfo")
    Call<AbonentInfoResult> abonentInfo(@Query("clientId") String clientId, @Query("lang") String lang);

    /**
     * The Java parameter is fcmToken, but it is sent under the query name fmcToken, and the server
     * sees only the annotation name.
     */
    @GET("AbonentPayments")
    Call<AbonentPaymentResult> abonentPayments(@Query("deviceId") String deviceId, @Query("fmcToken") String fcmToken, @Query("lang") String lang);

    @POST("CountAuto")
    Call<CountAvtoResult> countAuto(@Body HashMap<String, Object> obj);

    @POST("send-activation-code")
    Call<SendActivationCodeResult> sendActivationCode(@Body HashMap<String, Object> obj, @Query("lang") String lang);

    @POST("get-fb-token")
    Call<GetFbTokenResult> getFbToken(@Body HashMap<String, Object> obj, @Query("lang") String lang);

    @POST("CheckAbonent")
    Call<CheckAbonentResult> checkAbonent(@Body HashMap<String, Object> obj, @Query("lang") String lang);
}
