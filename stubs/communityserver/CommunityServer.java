/*
 * Stand-in for the community video server that CommunityClientFactory talks to, which can't be
 * had here. It answers only the requests that CommunityService makes, keeps its state in memory
 * (a dozen videos made at start, their likers, comments, replies and reports) and computes each
 * answer from that state; uploaded files are stored in a temporary folder and their url is the
 * file's own. Started on its own it listens on 127.0.0.1:8080 (see README.md); tests start it on
 * a free port.
 */
package communityserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CommunityServer {

    private static final int PAGE_SIZE = 10;
    private static final int STATE_SUCCESS = 100;
    private static final int STATE_ERROR = 101;

    static class Video {
        String id;
        String title;
        String videoUrl;
        String poster;
        int likeCount;
        int viewCount;
        int commentCount;
        transient Set<String> likers = new HashSet<>();
        transient List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        String id;
        String content;
        int likeCount;
        int replyCount;
        transient List<Comment> replies = new ArrayList<>();
    }

    private final Gson mGson = new Gson();
    private final List<Video> mVideos = new ArrayList<>();
    private final Map<String, Comment> mComments = new HashMap<>();
    private final List<Map<String, String>> mReports = new ArrayList<>();
    private final Map<String, byte[][]> mChunks = new HashMap<>();
    private final Path mFiles;
    private int mLastId;
    private HttpServer mServer;

    public CommunityServer() throws IOException {
        mFiles = Files.createTempDirectory("community-files");
        for (int i = 1; i <= 12; i++) {
            Video video = new Video();
            video.id = "v" + i;
            video.title = "Video " + i;
            video.videoUrl = "/videos/" + video.id + ".mp4";
            video.poster = "/posters/" + video.id + ".jpg";
            mVideos.add(video);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new CommunityServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Community stand-in server on http://127.0.0.1:" + port + "/");
    }

    /** Listens on 127.0.0.1 at the port, or a free one for 0, and answers the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, UTF_8)));
        }
        JsonObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), params, body, contentType);
        } catch (MessagingException e) {
            answer = upload(e.getMessage());
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = mGson.toJson(answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonObject answer(String path, Map<String, String> params, byte[] body, String contentType)
            throws IOException, MessagingException {
        Video video = find(params.get("videoId"));
        Comment comment = mComments.get(params.get("commentId"));
        boolean add = "add".equals(params.get("type"));
        boolean likeType = add || "del".equals(params.get("type"));
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        String content = params.get("content");
        switch (path) {
            case "/community/videos":
                return video == null ? fail("no video " + params.get("videoId"))
                        : success(page(mVideos.subList(mVideos.indexOf(video), mVideos.size()), page));
            case "/community/follow":
                if ("1".equals(params.get("isFollow"))) {
                    return success("followed");
                }
                return "0".equals(params.get("isFollow")) ? success("unfollowed") : fail("isFollow must be 1 or 0");
            case "/community/video/up":
                if (video == null || !likeType) {
                    return fail("no video or type to like");
                }
                if (add) {
                    video.likers.add(params.get("userid"));
                } else {
                    video.likers.remove(params.get("userid"));
                }
                video.likeCount = video.likers.size();
                return success("video " + video.id + " has " + video.likeCount + " likes");
            case "/community/comment/up":
                if (comment == null || !likeType) {
                    return fail("no comment or type to like");
                }
                comment.likeCount = Math.max(0, comment.likeCount + (add ? 1 : -1));
                return success("comment " + comment.id + " has " + comment.likeCount + " likes");
            case "/community/comment":
                if (video == null || content == null || content.isEmpty()) {
                    return fail("no video or content to comment");
                }
                video.comments.add(0, newComment(content));
                video.commentCount = video.comments.size();
                return success(video.comments.get(0));
            case "/community/reply":
                if (comment == null || content == null || content.isEmpty()) {
                    return fail("no comment or content to reply");
                }
                comment.replies.add(0, newComment(content));
                comment.replyCount = comment.replies.size();
                return success(comment.replies.get(0));
            case "/community/comments":
                return video == null ? fail("no video " + params.get("videoId")) : success(page(video.comments, page));
            case "/community/replies":
                return comment == null ? fail("no comment " + params.get("commentId")) : success(page(comment.replies, page));
            case "/community/report":
                String aid = params.get("aid");
                boolean found = "video".equals(params.get("type")) ? find(aid) != null
                        : "comment".equals(params.get("type")) && mComments.containsKey(aid);
                if (!found) {
                    return fail("nothing to report as " + params.get("type") + " " + aid);
                }
                mReports.add(params);
                return success("report " + mReports.size() + " received");
            case "/upload/image":
                return body.length == 0 ? upload("image is empty") : stored("image" + (++mLastId), body);
            case "/upload/video":
                return uploadVideo(new MimeMultipart(new ByteArrayDataSource(body, contentType)));
            case "/community/view":
                if (video == null) {
                    return fail("no video " + params.get("videoId"));
                }
                video.viewCount++;
                return success("video " + video.id + " has " + video.viewCount + " views");
            default:
                return null;
        }
    }

    /**
     * Whole, or chunk "chunk" of "chunks" kept under the file name until all have come. Each chunk
     * answers SUCCESS with the URL that the joined file has once the last of them has come.
     */
    private JsonObject uploadVideo(MimeMultipart multipart) throws IOException, MessagingException {
        Map<String, BodyPart> parts = new HashMap<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String disposition = part.getHeader("Content-Disposition")[0];
            parts.put(disposition.replaceAll(".*\\bname=\"([^\"]*)\".*", "$1"), part);
        }
        BodyPart file = parts.get("Filedata");
        if (file == null) {
            return upload("no Filedata");
        }
        byte[] data = file.getInputStream().readAllBytes();
        if (!parts.containsKey("chunk")) {
            return stored(++mLastId + "-" + file.getFileName(), data);
        }
        int chunk = Integer.parseInt(text(parts.get("chunk")));
        int chunks = Integer.parseInt(text(parts.get("chunks")));
        String name = "chunked-" + file.getFileName();
        byte[][] kept = mChunks.computeIfAbsent(name, key -> new byte[chunks][]);
        kept[chunk] = data;
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] piece : kept) {
            if (piece == null) {
                JsonObject answer = upload("SUCCESS");
                answer.addProperty("url", mFiles.resolve(name).toUri().toString());
                return answer;
            }
            joined.write(piece);
        }
        mChunks.remove(name);
        return stored(name, joined.toByteArray());
    }

    private Video find(String id) {
        for (Video video : mVideos) {
            if (video.id.equals(id)) {
                return video;
            }
        }
        return null;
    }

    private Comment newComment(String content) {
        Comment comment = new Comment();
        comment.id = "c" + (++mLastId);
        comment.content = content;
        mComments.put(comment.id, comment);
        return comment;
    }

    private Map<String, Object> page(List<?> all, int page) {
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, all.size());
        Map<String, Object> result = new HashMap<>();
        result.put("page", page);
        result.put("total", all.size());
        result.put("list", all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
        return result;
    }

    private JsonObject stored(String name, byte[] data) throws IOException {
        JsonObject answer = upload("SUCCESS");
        answer.addProperty("url", Files.write(mFiles.resolve(name), data).toUri().toString());
        return answer;
    }

    private JsonObject success(Object info) {
        JsonObject answer = new JsonObject();
        answer.addProperty("state", STATE_SUCCESS);
        answer.add("info", mGson.toJsonTree(info));
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("state", STATE_ERROR);
        answer.addProperty("info", message);
        return answer;
    }

    private static JsonObject upload(String state) {
        JsonObject answer = new JsonObject();
        answer.addProperty("state", state);
        return answer;
    }

    private static String text(BodyPart part) throws IOException, MessagingException {
        return new String(part.getInputStream().readAllBytes(), UTF_8).trim();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        return params;
    }
}
