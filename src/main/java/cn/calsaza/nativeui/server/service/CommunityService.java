/*
 * Declares the Retrofit HTTP endpoints of the community server; each method returns a Call that
 * has not yet run, and the answer body is read as a Gson JsonObject. GET methods put their
 * arguments in the query string, and @FormUrlEncoded POSTs send them as form fields. uploadImage
 * sends one raw body, and the uploadVideo methods send multipart parts. Both uploadVideo overloads
 * post to the same path: one sends only the file part, and the other also sends the chunk index
 * and the chunk count.
 */
package cn.calsaza.nativeui.server.service;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface CommunityService {

    @GET("community/videos")
    Call<JsonObject> getCommunityVideoInfoList(@Query("videoId") String videoId, @Query("page") int page);

    @FormUrlEncoded
    @POST("community/follow")
    Call<JsonObject> followOrNot(@Field("isFollow") String isFollow);

    /**
     * type is passed through unchanged; the tests send add to like and del to unlike.
     */
    @FormUrlEncoded
    @POST("community/video/up")
    Call<JsonObject> upOrNotVideo(@Field("videoId") String videoId, @Field("userid") String userid, @Field("type") String type);

    @FormUrlEncoded
    @POST("community/comment/up")
    Call<JsonObject> upOrNotComment(@Field("commentId") String commentId, @Field("type") String type);

    @FormUrlEncoded
    @POST("community/comment")
    Call<JsonObject> sendVideoComment(@Field("videoId") String videoId, @Field("content") String content);

    @FormUrlEncoded
    @POST("community/reply")
    Call<JsonObject> sendCommentReply(@Field("commentId") String commentId, @Field("content") String content);

    @GET("community/comments")
    Call<JsonObject> getAllCommentList(@Query("videoId") String videoId, @Query("page") int page);

    @GET("community/replies")
    Call<JsonObject> getAllReplyList(@Query("commentId") String commentId, @Query("page") int page);

    @FormUrlEncoded
    @POST("community/report")
    Call<JsonObject> report(@Field("type") String type, @Field("aid") String aid, @Field("reason") String reason, @Field("content") String content);

    /**
     * The body goes out as given, with the RequestBody's own content type and no form or multipart
     * wrapping.
     */
    @POST("upload/image")
    Call<JsonObject> uploadImage(@Body RequestBody body);

    @Multipart
    @POST("upload/video")
    Call<JsonObject> uploadVideo(@Part MultipartBody.Part file);

    @Multipart
    @POST("upload/video")
    Call<JsonObject> uploadVideo(@Part MultipartBody.Part file, @Part("chunk") int chunk, @Part("chunks") int chunks);

    @FormUrlEncoded
    @POST("community/view")
    Call<JsonObject> updateViewCount(@Field("videoId") String videoId);
}
