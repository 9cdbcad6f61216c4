/*
 * Runs each CommunityClientFactory call against a CommunityServer started on a free port for every
 * test, or against a MockWebServer with queued answers, and checks what reaches the callback.
 * setUp sets BaseServerClient.sBaseUrl first and only then creates the client. Each call gets a
 * fresh Result, and value() or error() waits for its callback while idling the Robolectric main
 * looper; the test fails if the other callback came instead. Tests that chain calls rely on the
 * server keeping likes, comments and reports in memory between requests of the same test.
 */
package cn.calsaza.nativeui.server.client;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import cn.calsaza.nativeui.common.callback.HNCallback;
import cn.calsaza.nativeui.common.error.HNError;
import cn.calsaza.nativeui.server.BaseServerClient;
import cn.calsaza.nativeui.server.resp.CommunityVideoCommentResp;
import cn.calsaza.nativeui.server.resp.CommunityVideoInfoResp;
import cn.calsaza.nativeui.server.resp.PageCommunityVideoCommentResp;
import cn.calsaza.nativeui.server.resp.PageCommunityVideoInfoResp;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import communityserver.CommunityServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each public call of CommunityClientFactory against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CommunityClientFactoryTest {

    private CommunityServer mServer;
    private CommunityClientFactory mClient;

    /** Records the callbacks of one call; await() runs the main looper, where Handler posts land. */
    static class Result<T> implements HNCallback<T, HNError> {
        /**
         * Counted down by whichever callback comes first; any later callback only raises mCalls.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * volatile, so the test thread sees values written by a callback that ran on another
         * thread.
         */
        volatile T mValue;
        volatile HNError mError;
        /**
         * Counts both kinds of callback together, so a call that succeeds and then also fails
         * shows 2.
         */
        volatile int mCalls;

        @Override
        public void onSuccess(T value) {
            mValue = value;
            mCalls++;
            mDone.countDown();
        }

        @Override
        public void onFail(HNError error) {
            mError = error;
            mCalls++;
            mDone.countDown();
        }

        Result<T> await() throws InterruptedException {
            // Polls up to 200 times for 50 ms each, about 10 seconds in all, and runs pending
            // main-looper tasks between polls so that posted callbacks can fire.
            for (int i = 0; i < 200 && !mDone.await(50, MILLISECONDS); i++) {
                shadowOf(getMainLooper()).idle();
            }
            assertEquals("no callback", 0, mDone.getCount());
            return this;
        }

        T value() throws InterruptedException {
            await();
            // The error's own message becomes the assertion message, so a failed call shows why;
            // with no error the message is null and the check passes.
            assertNull(mError == null ? null : mError.getMessage(), mError);
            return mValue;
        }

        HNError error() throws InterruptedException {
            await();
            assertNotNull("onSuccess instead of onFail", mError);
            return mError;
        }

        /** Waits for late callbacks and checks that there was just one. */
        void assertCalledOnce() throws InterruptedException {
            // Waits 200 ms so that work still running in the background can post, then idles the
            // looper so those posts run before the count is checked.
            Thread.sleep(200);
            shadowOf(getMainLooper()).idle();
            assertEquals(1, mCalls);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so videos start with no likes, views, comments or reports.
        mServer = new CommunityServer();
        // start(0) picks a free port and returns it, and the URL keeps the trailing slash the base
        // URL needs.
        BaseServerClient.sBaseUrl = "http://127.0.0.1:" + mServer.start(0) + "/";
        mClient = new CommunityClientFactory();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * A fresh feed request on every call, so it sees the current counts; the server lists videos
     * from the given one onward, so element 0 is that video.
     */
    private CommunityVideoInfoResp video(String videoId) throws InterruptedException {
        Result<PageCommunityVideoInfoResp> page = new Result<>();
        mClient.getCommunityVideoInfoList(videoId, 1, page);
        return page.value().list.get(0);
    }

    /**
     * An upload answer is JSON with state SUCCESS and a file: URL to where the bytes were written;
     * reading that file shows exactly what the server received.
     */
    private static byte[] storedBytes(String uploadAnswer) throws Exception {
        JsonObject answer = new Gson().fromJson(uploadAnswer, JsonObject.class);
        assertEquals("SUCCESS", answer.get("state").getAsString());
        return Files.readAllBytes(Paths.get(URI.create(answer.get("url").getAsString())));
    }

    @Test
    public void feedShowsLikesAndViews() throws Exception {
        Result<PageCommunityVideoInfoResp> feed = new Result<>();
        // A feed from v2 covers v2 through v12: 11 in total, of which page 1 holds 10.
        mClient.getCommunityVideoInfoList("v2", 1, feed);
        assertEquals(11, feed.value().total);
        assertEquals(10, feed.mValue.list.size());

        Result<String> like = new Result<>();
        // add puts user u1 among v2's likers, and the like count is the number of likers.
        mClient.upOrNotVideo("v2", "u1", "add", like);
        like.value();
        // updateViewCount takes no callback, so the loop below re-reads the feed every 20 ms, up
        // to 100 times, until the view shows.
        mClient.updateViewCount("v2");
        for (int i = 0; i < 100 && video("v2").viewCount == 0; i++) {
            Thread.sleep(20);
        }
        // Reading the feed does not change the view count, so it stays 1 across these calls.
        assertEquals(1, video("v2").viewCount);
        assertEquals(1, video("v2").likeCount);

        Result<String> unlike = new Result<>();
        // del removes u1 again, which brings the like count back to 0.
        mClient.upOrNotVideo("v2", "u1", "del", unlike);
        unlike.value();
        assertEquals(0, video("v2").likeCount);

        Result<PageCommunityVideoInfoResp> unknown = new Result<>();
        // The server answers an unknown video with its error state 101, which is expected as the
        // error code.
        mClient.getCommunityVideoInfoList("nope", 1, unknown);
        assertEquals(101, unknown.error().getCode());
    }

    @Test
    public void followOrNotSaysWhich() throws Exception {
        Result<String> follow = new Result<>();
        // On success the callback gets the server's info string.
        mClient.followOrNot("1", follow);
        assertEquals("followed", follow.value());
        Result<String> unfollow = new Result<>();
        mClient.followOrNot("0", unfollow);
        assertEquals("unfollowed", unfollow.value());
        Result<String> wrong = new Result<>();
        // Any value other than 1 or 0 fails, and the server's info text is expected as the error
        // message.
        mClient.followOrNot("2", wrong);
        assertEquals("isFollow must be 1 or 0", wrong.error().getMessage());
    }

    @Test
    public void commentsAndRepliesAreListedNewestFirst() throws Exception {
        Result<CommunityVideoCommentResp> first = new Result<>();
        mClient.sendVideoComment("v1", "first", first);
        first.value();
        Result<CommunityVideoCommentResp> second = new Result<>();
        mClient.sendVideoComment("v1", "second", second);
        assertEquals("second", second.value().content);

        Result<CommunityVideoCommentResp> reply = new Result<>();
        // The reply goes under the first comment, found by the id in that comment's success value.
        mClient.sendCommentReply(first.mValue.id, "a reply", reply);
        reply.value();

        Result<PageCommunityVideoCommentResp> comments = new Result<>();
        mClient.getAllCommentList("v1", 1, comments);
        // total counts only the video's comments and not the reply, so it is 2.
        assertEquals(2, comments.value().total);
        // New comments go to the front of the list, so second, sent later, comes first.
        assertEquals("second", comments.mValue.list.get(0).content);
        // first is now at index 1, and its replyCount of 1 reflects the reply above.
        assertEquals(1, comments.mValue.list.get(1).replyCount);
        // The video's commentCount follows the size of its comment list.
        assertEquals(2, video("v1").commentCount);

        Result<PageCommunityVideoCommentResp> replies = new Result<>();
        mClient.getAllReplyList(first.mValue.id, 1, replies);
        assertEquals("a reply", replies.value().list.get(0).content);

        Result<CommunityVideoCommentResp> empty = new Result<>();
        // Empty content is refused with state 101.
        mClient.sendVideoComment("v1", "", empty);
        assertEquals(101, empty.error().getCode());
    }

    @Test
    public void commentLikesMoveTheCountNotBelowZero() throws Exception {
        Result<CommunityVideoCommentResp> comment = new Result<>();
        mClient.sendVideoComment("v3", "liked", comment);
        String id = comment.value().id;
        // Like, unlike, unlike gives 1, then 0, then still 0, because the count never goes below
        // zero.
        for (boolean like : new boolean[] {true, false, false}) {
            Result<String> result = new Result<>();
            mClient.upOrNotComment(id, like, result);
            result.value();
        }
        Result<PageCommunityVideoCommentResp> comments = new Result<>();
        mClient.getAllCommentList("v3", 1, comments);
        assertEquals(0, comments.value().list.get(0).likeCount);

        Result<String> unknown = new Result<>();
        // An unknown comment id fails with 101.
        mClient.upOrNotComment("nope", true, unknown);
        assertEquals(101, unknown.error().getCode());
    }

    @Test
    public void reportNeedsAnExistingTarget() throws Exception {
        Result<String> report = new Result<>();
        // This is the first report on a fresh server, so it is numbered 1.
        mClient.report("video", "v1", "spam", "too many ads", report);
        assertEquals("report 1 received", report.value());
        Result<String> missing = new Result<>();
        // aid names a comment that does not exist, so the report fails with 101.
        mClient.report("comment", "nope", "spam", "", missing);
        assertEquals(101, missing.error().getCode());
    }

    @Test
    public void uploadImageStoresTheBytesAndFailsWhenRefused() throws Exception {
        // Five distinct bytes must come back unchanged from the stored file.
        byte[] image = {1, 2, 3, 4, 5};
        Result<String> upload = new Result<>();
        mClient.uploadImage(image, upload);
        assertArrayEquals(image, storedBytes(upload.value()));
        Result<String> refused = new Result<>();
        // An empty body is refused, and the upload state text is expected as the error message.
        mClient.uploadImage(new byte[0], refused);
        assertEquals("image is empty", refused.error().getMessage());
    }

    @Test
    public void batchUploadImageStoresEachInOrderAndFailsOnOneRefused() throws Exception {
        // Three images of different sizes, so any mix-up in order shows up in the byte comparison.
        List<byte[]> images = Arrays.asList(new byte[] {1}, new byte[] {2, 2}, new byte[] {3, 3, 3});
        Result<List<String>> batch = new Result<>();
        mClient.batchUploadImage(images, batch);
        List<String> answers = batch.value();
        // One answer per image, in the order the images were given.
        assertEquals(3, answers.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(images.get(i), storedBytes(answers.get(i)));
        }

        Result<List<String>> refused = new Result<>();
        // The empty middle image is refused, and the whole batch must fail with its message.
        mClient.batchUploadImage(Arrays.asList(new byte[] {1}, new byte[0], new byte[] {3}), refused);
        assertEquals("image is empty", refused.error().getMessage());
        // The other two images must not bring a second callback.
        refused.assertCalledOnce();
    }

    @Test
    public void uploadVideoStoresSmallAndChunkedFilesOnceAndFailsWithoutTheFile() throws Exception {
        // One temporary file is rewritten for each size.
        Path path = Files.createTempFile("video", ".mp4");
        // A 1000-byte file and one just over 2 MiB; each must be stored once, byte for byte.
        for (int size : new int[] {1000, 2 * 1024 * 1024 + 1000}) {
            byte[] video = new byte[size];
            for (int i = 0; i < size; i++) {
                // The byte value changes with position, so a misplaced piece of the file changes
                // the stored bytes.
                video[i] = (byte) (i * 31 / 7);
            }
            Files.write(path, video);
            Result<String> upload = new Result<>();
            // The 12 passed here must come back as videoTime in the answer; the path names a file
            // holding the same bytes as the array.
            mClient.uploadVideo(12, "poster.jpg", video, path.toString(), upload);
            assertArrayEquals(video, storedBytes(upload.value()));
            assertEquals(12, new Gson().fromJson(upload.mValue, JsonObject.class).get("videoTime").getAsInt());
            // Even if one upload takes several requests, only one callback may reach the caller.
            upload.assertCalledOnce();
        }
        Result<String> missing = new Result<>();
        // No file exists at this path, so the upload must fail.
        mClient.uploadVideo(12, "poster.jpg", new byte[2 * 1024 * 1024 + 1], path + ".missing", missing);
        missing.error();
    }

    @Test
    public void clientReportsHttpErrorEmptyBodyAndNullInfo() throws Exception {
        // Queued answers are served one per request in queue order, so the calls below must be
        // made in this order.
        MockWebServer web = new MockWebServer();
        // A 500 for the comment list is expected to give error code 500.
        web.enqueue(new MockResponse().setResponseCode(500));
        // A 204 has no body and is expected to fail with the message body is null.
        web.enqueue(new MockResponse().setResponseCode(204));
        // A success state whose info is null must still fail.
        web.enqueue(new MockResponse().setBody("{\"state\":100,\"info\":null}"));
        // This 500 answers the one-image batch; the next 500 and the SUCCESS after it are for the
        // video upload, which must fail once with 500.
        web.enqueue(new MockResponse().setResponseCode(500));
        web.enqueue(new MockResponse().setResponseCode(500));
        web.enqueue(new MockResponse().setBody("{\"state\":\"SUCCESS\",\"url\":\"file:///video.mp4\"}"));
        web.start();
        // url("/") gives the server's root URL with the trailing slash.
        BaseServerClient.sBaseUrl = web.url("/").toString();
        CommunityClientFactory client = new CommunityClientFactory();

        Result<PageCommunityVideoCommentResp> httpError = new Result<>();
        client.getAllCommentList("v1", 1, httpError);
        assertEquals(500, httpError.error().getCode());
        Result<PageCommunityVideoCommentResp> emptyBody = new Result<>();
        client.getAllCommentList("v1", 1, emptyBody);
        assertEquals("body is null", emptyBody.error().getMessage());
        Result<PageCommunityVideoCommentResp> nullInfo = new Result<>();
        client.getAllCommentList("v1", 1, nullInfo);
        assertEquals("info is null", nullInfo.error().getMessage());
        Result<List<String>> batch = new Result<>();
        client.batchUploadImage(Arrays.asList(new byte[] {1}), batch);
        batch.error();
        // Just over 2 MiB, the same size as the larger upload in the test above.
        Path path = Files.write(Files.createTempFile("video", ".mp4"), new byte[2 * 1024 * 1024 + 1]);
        Result<String> chunks = new Result<>();
        client.uploadVideo(12, "poster.jpg", Files.readAllBytes(path), path.toString(), chunks);
        assertEquals(500, chunks.error().getCode());
        chunks.assertCalledOnce();
        web.shutdown();
    }
}
