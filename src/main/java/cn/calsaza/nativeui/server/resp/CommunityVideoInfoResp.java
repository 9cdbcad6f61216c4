/*
 * One feed video: its id, title, media paths, and like, view and comment counts.
 */
package cn.calsaza.nativeui.server.resp;

public class CommunityVideoInfoResp {
    public String id;
    public String title;
    public String videoUrl;
    public String poster;
    public int likeCount;
    public int viewCount;
    public int commentCount;
}
