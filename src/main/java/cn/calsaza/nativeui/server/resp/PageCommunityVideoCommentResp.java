/*
 * One page of comments or replies: page number, total count and that page's list.
 */
package cn.calsaza.nativeui.server.resp;

import java.util.List;

public class PageCommunityVideoCommentResp {
    public int page;
    public int total;
    public List<CommunityVideoCommentResp> list;
}
