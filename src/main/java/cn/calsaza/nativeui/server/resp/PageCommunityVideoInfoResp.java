/*
 * One page of feed videos: page number, total count and that page's list.
 */
package cn.calsaza.nativeui.server.resp;

import java.util.List;

public class PageCommunityVideoInfoResp {
    public int page;
    public int total;
    public List<CommunityVideoInfoResp> list;
}
