/*
 * Wraps the community endpoints of a Retrofit service in callback-style methods that turn each
 * reply into either a parsed result or an HNError. Each method builds one or more calls on the
 * shared mService. Most endpoints are checked in the same order: HTTP success, a non-null body,
 * the "state" field, then the "info" payload. "state" is the number 100 for most endpoints and the
 * string "SUCCESS" for uploads. Single requests are enqueued and answered from Retrofit's
 * callback. Batch image upload runs blocking calls on a pool thread and posts the outcome back
 * through a Handler, while videos over 2 MB go out as parallel chunks whose outcomes are merged
 * through one atomic counter.
 */
package cn.calsaza.nativeui.server.client;

import android.os.Handler;

import androidx.annotation.NonNull;

import cn.calsaza.function.util.Logger;
import cn.calsaza.nativeui.common.callback.HNCallback;
import cn.calsaza.nativeui.common.concurrency.ThreadPoolManager;
import cn.calsaza.nativeui.common.error.HNError;
import cn.calsaza.nativeui.common.error.NoThrowError;
import cn.calsaza.nativeui.server.BaseServerClient;
import cn.calsaza.nativeui.server.resp.CommunityVideoCommentResp;
import cn.calsaza.nativeui.server.resp.PageCommunityVideoCommentResp;
import cn.calsaza.nativeui.server.resp.PageCommunityVideoInfoResp;
import cn.calsaza.nativeui.server.service.CommunityService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no per-request state besides mService; everything a request needs lives in its own
 * callback object or local variables.
 */
public class CommunityClientFactory extends BaseServerClient {

    /**
     * Prefix for the log lines written by updateViewCount; each instance computes the same simple
     * class name.
     */
    public final String TAG = CommunityClientFactory.class.getSimpleName();
    /**
     * Created once in the constructor and reused by every request method below; it is not
     * reassigned anywhere in this class.
     */
    private CommunityService mService;

    /**
     * createRetrofit comes from BaseServerClient, so base URL, converters and client settings are
     * whatever that base class sets up.
     */
    public CommunityClientFactory() {
        mService = createRetrofit().create(CommunityService.class);
    }

    /**
     * Fetches one page of video info for videoId. A reply is accepted only when the HTTP status is
     * successful, the body exists, "state" is 100 and "info" is not JSON null; "info" is then
     * mapped onto PageCommunityVideoInfoResp. Every other path ends in callback.onFail.
     */
    public void getCommunityVideoInfoList(String videoId, int page, HNCallback<PageCommunityVideoInfoResp, HNError> callback) {
        mService.getCommunityVideoInfoList(videoId, page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    // HTTP errors keep the status code and reason phrase, e.g. a 404 reply becomes
                    // NoThrowError(404, message).
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    // -1 marks failures that carry no server code of their own.
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                // Business success is signalled by state 100 inside an HTTP success reply; any
                // other value is an error whose text sits in "info", so "info" must be a string in
                // that case.
                int state = result.get("state").getAsInt();
                if (state != 100) {
                    String errorInfo = result.get("info").getAsString();
                    callback.onFail(new NoThrowError(state, errorInfo));
                    return;
                }

                //请求成功
                JsonElement info = result.get("info");
                // A present but null "info" is rejected here rather than handed to Gson, which
                // would turn JSON null into a null object for onSuccess.
                if (info.isJsonNull()) {
                    callback.onFail(new NoThrowError(-1, "info is null"));
                    return;
                }

                // info.toString() re-serialises the element and Gson parses it again;
                // sendVideoComment passes the element to Gson directly, with the same result.
                PageCommunityVideoInfoResp pageCommunityVideoInfoResp = new Gson().fromJson(info.toString(), PageCommunityVideoInfoResp.class);
                callback.onSuccess(pageCommunityVideoInfoResp);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network and conversion failures arrive here; the Throwable is wrapped so the
                // caller always sees an HNError.
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Sends the follow flag as given and, on state 100, returns the server's "info" text. Unlike
     * the paged methods, "info" is read as a string before the state check, so it must be a JSON
     * primitive in both success and failure replies.
     */
    public void followOrNot(String isFollow, HNCallback<String, HNError> callback) {
        mService.followOrNot(isFollow).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();

                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                String info = result.get("info").getAsString();
                if (state != 100) {
                    callback.onFail(new NoThrowError(state, info));
                    return;
                }
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Same reply handling as followOrNot, for a video like toggle; videoId, userid and type are
     * forwarded unchanged and success yields the "info" string.
     */
    public void upOrNotVideo(String videoId,String userid,String type, HNCallback<String, HNError> callback) {
        mService.upOrNotVideo(videoId,userid,type).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();

                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                String info = result.get("info").getAsString();
                if (state != 100) {
                    callback.onFail(new NoThrowError(state, info));
                    return;
                }
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Likes or unlikes a comment; the reply is handled like followOrNot, so onSuccess receives the
     * "info" string.
     */
    public void upOrNotComment(String commentId, boolean like, HNCallback<String, HNError> callback) {
        // Maps the boolean to the action word sent to the service: true sends "add", false sends
        // "del".
        String type = like ? "add" : "del";
        mService.upOrNotComment(commentId, type).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();

                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                String info = result.get("info").getAsString();
                if (state != 100) {
                    callback.onFail(new NoThrowError(state, info));
                    return;
                }
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Posts a comment on a video and returns the created comment parsed from "info" as
     * CommunityVideoCommentResp, after the same checks as getCommunityVideoInfoList.
     */
    public void sendVideoComment(String videoId, String content, HNCallback<CommunityVideoCommentResp, HNError> callback) {
        mService.sendVideoComment(videoId, content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                if (state != 100) {
                    String errorInfo = result.get("info").getAsString();
                    callback.onFail(new NoThrowError(state, errorInfo));
                    return;
                }

                JsonElement info = result.get("info");
                if (info.isJsonNull()) {
                    callback.onFail(new NoThrowError(-1, "info is null"));
                    return;
                }

                // Gson maps the JsonElement tree directly, skipping the string round trip used by
                // the paged methods.
                CommunityVideoCommentResp communityVideoCommentResp = new Gson().fromJson(info, CommunityVideoCommentResp.class);
                callback.onSuccess(communityVideoCommentResp);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }
    /**
     * Same flow as sendVideoComment but addressed to a comment, so the reply is again one
     * CommunityVideoCommentResp.
     */
    public void sendCommentReply(String commentId, String content, HNCallback<CommunityVideoCommentResp, HNError> callback) {
        mService.sendCommentReply(commentId, content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                if (state != 100) {
                    String errorInfo = result.get("info").getAsString();
                    callback.onFail(new NoThrowError(state, errorInfo));
                    return;
                }

                JsonElement info = result.get("info");
                if (info.isJsonNull()) {
                    callback.onFail(new NoThrowError(-1, "info is null"));
                    return;
                }

                CommunityVideoCommentResp communityVideoCommentResp = new Gson().fromJson(info, CommunityVideoCommentResp.class);
                callback.onSuccess(communityVideoCommentResp);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Loads one page of comments for a video; parsing and error handling match
     * getCommunityVideoInfoList.
     */
    public void getAllCommentList(String videoId, int page, HNCallback<PageCommunityVideoCommentResp, HNError> callback) {
        mService.getAllCommentList(videoId, page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                if (state != 100) {
                    String errorInfo = result.get("info").getAsString();
                    callback.onFail(new NoThrowError(state, errorInfo));
                    return;
                }

                JsonElement info = result.get("info");
                if (info.isJsonNull()) {
                    callback.onFail(new NoThrowError(-1, "info is null"));
                    return;
                }

                PageCommunityVideoCommentResp pageCommunityVideoCommentResp = new Gson().fromJson(info.toString(), PageCommunityVideoCommentResp.class);
                callback.onSuccess(pageCommunityVideoCommentResp);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Loads one page of replies under commentId and reuses PageCommunityVideoCommentResp, so
     * replies and comments share one page shape for the caller.
     */
    public void getAllReplyList(String commentId, int page, HNCallback<PageCommunityVideoCommentResp, HNError> callback) {
        mService.getAllReplyList(commentId, page).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                if (state != 100) {
                    String errorInfo = result.get("info").getAsString();
                    callback.onFail(new NoThrowError(state, errorInfo));
                    return;
                }

                JsonElement info = result.get("info");
                if (info.isJsonNull()) {
                    callback.onFail(new NoThrowError(-1, "info is null"));
                    return;
                }

                PageCommunityVideoCommentResp pageCommunityVideoCommentResp = new Gson().fromJson(info.toString(), PageCommunityVideoCommentResp.class);
                callback.onSuccess(pageCommunityVideoCommentResp);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Files a report; type, aid, reason and content go to the service as given, and success yields
     * the "info" string.
     */
    public void report(String type, String aid, String reason, String content, HNCallback<String, HNError> callback) {
        mService.report(type, aid, reason, content).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();

                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                int state = result.get("state").getAsInt();
                String info = result.get("info").getAsString();
                if (state != 100) {
                    callback.onFail(new NoThrowError(state, info));
                    return;
                }
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * Uploads one image and, on success, passes the whole reply JSON as a string so the caller can
     * read the fields it needs.
     */
    public void uploadImage(@NonNull byte[] array, @NonNull HNCallback<String, HNError> callback) {
        // The bytes are wrapped as-is under the multipart/form-data media type, without the
        // MultipartBody.Part that the video upload builds.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), array);

        mService.uploadImage(requestBody).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "body is null"));
                    return;
                }

                // "state" is "SUCCESS" or the error text. On success the whole response JSON is
                // passed on as a string.
                String state = result.get("state").getAsString();
                // The error code is -1 because the state text is the only failure detail this
                // endpoint gives.
                if (!"SUCCESS".equals(state)) {
                    callback.onFail(new NoThrowError(-1, state));
                    return;
                }
                callback.onSuccess(result.toString());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * 批量上传图片
     */
    public void batchUploadImage(@NonNull List<byte[]> arrayList, @NonNull HNCallback<List<String>, HNError> callback) {
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one; both outcomes are posted back to that thread.
        Handler handler = new Handler();
        // Runs on a pool thread, where execute() may block; images go up one after another, so
        // responseList keeps the input order of those that succeeded.
        Runnable runnable = () -> {
            //服务器返回的结果
            List<String> responseList = new ArrayList<>();

            //是否发生错误  图片如果有一个上传失败就认为失败
            boolean isError = false;

            String errorInfo = "";
            // An empty list skips the loop body, so neither callback is invoked.
            for (int i = 0; i < arrayList.size(); i++) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"),
                        arrayList.get(i));

                try {
                    // Synchronous call: the next image starts only after this reply or exception
                    // arrives.
                    Response<JsonObject> response = mService.uploadImage(requestBody).execute();
                    if (response.isSuccessful()) {
                        JsonObject result = response.body();
                        // The upload endpoints report "state" as the string "SUCCESS", not as the
                        // numeric 100 used by the other endpoints. An empty body counts as a failure.
                        String state = result == null ? "body is null" : result.get("state").getAsString();
                        if ("SUCCESS".equals(state)) {
                            // Only successful replies are collected; after any failure the list is
                            // dropped and not passed on.
                            responseList.add(result.toString());
                        } else {
                            isError = true;
                            errorInfo = state;
                        }
                    } else {
                        isError = true;
                        // On an HTTP error only the reason phrase is kept; the status code is not
                        // passed on.
                        errorInfo = response.message();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                    // String.valueOf turns a null message into the text "null", so errorInfo never
                    // becomes null.
                    errorInfo = String.valueOf(e.getMessage());
                }
                //如果是最后一张 刷新UI
                if (i == arrayList.size() - 1) {
                    // Later images are still uploaded after an error, and only the last failure's
                    // text is reported: if images 1 and 3 of 3 fail, image 3's error is sent.
                    if (isError) {
                        // Copied into an effectively final local because errorInfo is reassigned
                        // in the loop and the lambda can only capture final values.
                        String finalErrorInfo = errorInfo;
                        handler.post(() -> {
                            callback.onFail(new NoThrowError(-1, finalErrorInfo));
                        });
                        return;
                    }
                    handler.post(() -> {
                        callback.onSuccess(responseList);
                    });
                }

            }
        };
        //提交到线程池
        ThreadPoolManager.getInstance().submit(runnable);
    }

    /**
     * Chooses the path by the size of videoFileData: more than 2,097,152 bytes (2 * 1024 * 1024)
     * goes in chunks, and anything up to and including exactly that size goes in one request.
     * videoFilePath is used only by the chunked path.
     */
    public void uploadVideo(int videoTime, String videoPoster, @NonNull byte[] videoFileData, @NonNull String videoFilePath, @NonNull HNCallback<String, HNError> callback) {
        //视频的大小2MB为分界点 进行判断
        long videoSize = videoFileData.length;
        if (videoSize > 2 * 1024 * 1024) {
            uploadChunkVideo(videoTime, videoPoster, videoFileData, videoFilePath, callback);
        } else {
            uploadSmallVideo(videoTime, videoPoster, videoFileData, callback);
        }
    }

    /**
     * 上传小视频  2MB以下
     */
    private void uploadSmallVideo(int videoTime, String videoPoster, byte[] videoFileData,  @NonNull HNCallback<String, HNError> callback) {
        // Sends the whole video as one "Filedata" part. On "SUCCESS" it returns the reply JSON
        // with videoTime and videoPoster added, so the caller gets the server fields and its own
        // metadata in one string.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), videoFileData);

        // The name joins "circleVideo", the current time in milliseconds and ".mp4", so uploads
        // made in different milliseconds get different names.
        MultipartBody.Part file = MultipartBody.Part.createFormData("Filedata", "circleVideo" + System.currentTimeMillis() + ".mp4", requestBody);
        mService.uploadVideo(file).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    callback.onFail(new NoThrowError(response.code(), response.message()));
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    callback.onFail(new NoThrowError(-1, "result is null"));
                    return;
                }

                String state = result.get("state").getAsString();
                //SUCCESS为成功，其它为错误提示信息
                if (!"SUCCESS".equals(state)) {
                    callback.onFail(new NoThrowError(-1, state));
                    return;
                }

                // addProperty changes the parsed reply in place before it is serialised for the
                // callback.
                result.addProperty("videoTime", videoTime);
                result.addProperty("videoPoster", videoPoster);

                callback.onSuccess(result.toString());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFail(new NoThrowError(t));
            }
        });
    }

    /**
     * 上传大文件  2MB以上文件
     *
     * @param videoFilePath 文件路径
     */
    private void uploadChunkVideo(int videoTime, String videoPoster, byte[] videoFileData, String videoFilePath, @NonNull HNCallback<String, HNError> callback) {
        // Splits the video into 2 MB slices and enqueues one request per slice, each with its
        // index and the total count. The name is built once so every chunk of one upload carries
        // the same file name.
        String fileName = "circleVideo" + System.currentTimeMillis() + ".mp4";

        //1.获取文件大小
        File file = new File(videoFilePath);

        // The size comes from the in-memory videoFileData, so the chunk count follows that array's
        // length.
        long fileSize = videoFileData.length;

        //2.每次发送大小 2M
        int length = 2 * 1024 * 1024;

        //3.发送的次数
        double send = Math.ceil((double) fileSize / length);

        // Chunks still to report "SUCCESS", or -1 once the upload has failed, so that the caller
        // hears of it once.
        AtomicInteger chunksLeft = new AtomicInteger((int) send);

        //4.开始发送 等于请求多少次  每次发送多少数据，然是哪个部分的数据
        try {
            // Worked example: 5 MB of data is 5,242,880 bytes, which divided by 2,097,152 gives
            // 2.5. That rounds up to 3 chunks, sent with indices 0, 1 and 2 and a total of 3.
            int chunkNum = (int) send;
            //实际每次发送大小
            int realLength = 0;
            //当前分片在数据中的起始位置
            int offset = 0;
            // The buffer only receives file bytes so read() can report each chunk's length; the
            // bytes actually sent are taken from videoFileData.
            byte[] bytes = new byte[length];
            // Opened read-only; a missing file throws FileNotFoundException here, before any chunk
            // is sent.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            // Each read() fills up to 2,097,152 bytes and returns -1 at end of file, which ends
            // the loop. For a 5 MB file realLength is 2,097,152, then 2,097,152, then 1,048,576.
            for (int i = 0; (realLength = randomAccessFile.read(bytes)) != -1; i++) {
                // Sends the slice of videoFileData from offset to offset + realLength.
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), videoFileData, offset, realLength);
                MultipartBody.Part filePart = MultipartBody.Part.createFormData("Filedata", fileName, requestBody);

                // Requests are enqueued without waiting for earlier ones, so chunks may be
                // answered in any order and any chunk's reply may be the one passed on.
                mService.uploadVideo(filePart, i, chunkNum).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!response.isSuccessful()) {
                            fail(new NoThrowError(response.code(), response.message()));
                            return;
                        }

                        JsonObject result = response.body();
                        if (result == null) {
                            fail(new NoThrowError(-1, "result is null"));
                            return;
                        }

                        String state = result.get("state").getAsString();
                        if ("SUCCESS".equals(state)) {
                            // Only the last chunk to report "SUCCESS" calls back, with the
                            // duration and poster fields added to its response.
                            if (chunksLeft.decrementAndGet() != 0) {
                                return;
                            }
                            result.addProperty("videoTime", videoTime);
                            result.addProperty("videoPoster", videoPoster);

                            callback.onSuccess(result.toString());
                        } else {
                            fail(new NoThrowError(-1, state));
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        fail(new NoThrowError(t));
                    }

                    // Reports only the first failure while chunks are still pending. Trace with 3
                    // chunks: chunk 0 succeeds (counter 3 to 2). Chunk 2 fails: getAndSet returns
                    // 2, onFail runs, counter becomes -1. Chunk 1 then succeeds: -1 to -2, not 0,
                    // so no success is reported.
                    private void fail(HNError error) {
                        if (chunksLeft.getAndSet(-1) > 0) {
                            callback.onFail(error);
                        }
                    }
                });
                // offset advances by the bytes just read, so chunk i starts at i * 2,097,152
                // whenever every earlier read was full.
                offset += realLength;
            }
            // The file is closed only after every chunk request has been enqueued.
            randomAccessFile.close();
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is
            // its subclass. It fires before any chunk is enqueued, so it reports without the
            // counter guard.
            e.printStackTrace();
            callback.onFail(new NoThrowError(e));
        } catch (IOException e) {
            e.printStackTrace();
            // A read can fail after some chunks are already in flight, so the same -1 guard as
            // fail() keeps the caller from being told of a failure twice.
            if (chunksLeft.getAndSet(-1) > 0) {
                callback.onFail(new NoThrowError(e));
            }
        }
    }

    /**
     * 更新浏览量
     */
    public void updateViewCount(@NonNull String videoId) {
        // Fire-and-forget: no callback is taken, failures are only logged, and a successful
        // reply's content is not checked.
        mService.updateViewCount(videoId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Logger.i(TAG + ", updateViewCount failed, error=" + response.message());
                    return;
                }

                JsonObject result = response.body();
                if (result == null) {
                    Logger.i(TAG + ", updateViewCount failed, error=body is null");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.i(TAG + ", updateViewCount failed, error=" + t.getMessage());
            }
        });
    }
}
