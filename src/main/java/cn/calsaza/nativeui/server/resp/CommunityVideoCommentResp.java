package cn.calsaza.nativeui.server.resp;

/**
 * One comment on a video, or one reply to a comment.
 */
public class CommunityVideoCommentResp {
    public String id;
    public String content;
    public int likeCount;
    public int replyCount;
}
