/*
 * Describes one displayed page: its document, page number, image URL and flags. A no-arg instance
 * starts as a placeholder whose docId and fileName are "WhiteBorad", with pageIndex -1 and pageUrl
 * "#". The JSON constructor fills the fields from a paging message, and setHistoryPageInfo
 * overwrites them from a record that uses different keys. DrawInfo.startDrawing finds annotations
 * through getDocId and getPageIndex.
 */
package com.bokecc.sskt.base.doc;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo implements Serializable {

    private String docId = "WhiteBorad";
    private String fileName = "WhiteBorad";
    private int pageIndex = -1;
    private String pageUrl = "#";
    private boolean useSDK;
    //文档显示模式
    private int docMode;

    /**
     * All five keys are required, and a missing one throws JSONException out of the constructor.
     * docMode is not read here and stays 0 until setDocMode.
     */
    public PageInfo(JSONObject paging) throws JSONException {
        Log.e("tag",paging.toString());
        fileName = paging.getString("fileName");
        docId = paging.getString("docid");
        pageIndex = paging.getInt("page");
        pageUrl = paging.getString("url");
        useSDK = paging.getBoolean("useSDK");
    }

    /**
     * Reads encryptDocId and pageNum instead of docid and page, and leaves fileName untouched.
     * Fields assigned before a missing key throws keep their new values.
     */
    public void setHistoryPageInfo(JSONObject paging) throws JSONException{
        docId = paging.getString("encryptDocId");
        pageIndex = paging.getInt("pageNum");
        pageUrl = paging.getString("url");
        useSDK = paging.getBoolean("useSDK");
    }

    public PageInfo() {

    }

    public boolean isUseSDK() {
        return useSDK;
    }

    public void setUseSDK(boolean useSDK) {
        this.useSDK = useSDK;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getDocId() {
        return docId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setDocMode(int docMode) {
        this.docMode = docMode;
    }

    public int getDocMode() {
        return docMode;
    }

    /**
     * fileName, useSDK and docMode are left out of the text.
     */
    @Override
    public String toString() {
        return "PageInfo{" +
                "docId='" + docId + '\'' +
                ", pageIndex=" + pageIndex +
                ", pageUrl='" + pageUrl + '\'' +
                '}';
    }
}
