package com.bokecc.sskt.base;

import com.bokecc.sskt.base.doc.PageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课件回调
 */

public interface IDocView {
    /**
     * 设置半透明高清大图背景
     * @param pageInfo              动态ppt显示背景
     */
    void setDocBackground(PageInfo pageInfo);

    /**
     * 动态ppt类型
     * @param message               加载消息
     */
    void drawContent(JSONObject message);

    /**
     * 白板擦除及清屏类型
     * @param message               加载消息
     */
    void drawContent(JSONArray message);

    /**
     * 清空动态PPT类型所有消息
     */
    void clear();
}
