/*
 * Retrofit calls that take their URL per call: a POST of a body returning String, and a raw-body
 * GET.
 */
package jp.co.valvavio.util;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiInterface {
    @POST
    Call<String> postParamsApi(@Url String url, @Body RequestBody params);

    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
