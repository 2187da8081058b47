/*
 * Holds one raw JSON string, stored and returned unparsed; null until set.
 */
package com.bokecc.sskt.base.bean;

// 用户进入房间信息
public class CCCityBean {
    private String baseJson;
    public String getBaseJson() {
        return baseJson;
    }

    public void setBaseJson(String baseJson) {
        this.baseJson = baseJson;
    }
}
