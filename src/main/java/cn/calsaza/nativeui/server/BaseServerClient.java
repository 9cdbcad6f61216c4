package cn.calsaza.nativeui.server;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseServerClient {

    /**
     * The server every client made after this is set talks to. It must end with "/". By default
     * it is the stand-in server of stubs/ started on its own on this machine.
     */
    public static String sBaseUrl = "http://localhost:8080/";

    protected Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(sBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
