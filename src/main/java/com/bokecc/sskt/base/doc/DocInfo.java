/*
 * Holds one document's metadata as a mutable Serializable bean: its name, id and md5, thumbnail
 * and page image URLs, page count, size, owning room and display flags. Each field is set and read
 * through plain accessors that do no validation, so values pass through exactly as given. RoomDocs
 * keeps lists of these beans.
 */
package com.bokecc.sskt.base.doc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable works for every field here, since each one is a primitive, a String or an ArrayList
 * of Strings.
 */
public class DocInfo implements Serializable {
    private String mName;
    // 文档ID
    private String docId;
    private String md5;
    // 缩略图地址
    private String thumbnailsUrl;
    private int pageTotalNum;
    private long size;
    /**
     * Defaults to -1 rather than 0, so an instance that never had setPosition called reports -1
     * instead of a real index.
     */
    private int position = -1;
    /**
     * Defaults to -1 in the same way as position until setStep is called.
     */
    private int step = -1;
    private String roomId;
    private boolean useSDK;

    /**
     * Starts false, and only setSetupTeacher changes it.
     */
    private boolean setupTeacher = false;
    //文档显示模式
    private int docMode;
    // 图片地址列表
    private ArrayList<String> allImgUrls;

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public int getPageTotalNum() {
        return pageTotalNum;
    }

    public void setPageTotalNum(int pageTotalNum) {
        this.pageTotalNum = pageTotalNum;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isUseSDK() {
        return useSDK;
    }

    public void setUseSDK(boolean useSDK) {
        this.useSDK = useSDK;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getThumbnailsUrl() {
        return thumbnailsUrl;
    }

    public void setThumbnailsUrl(String thumbnailsUrl) {
        this.thumbnailsUrl = thumbnailsUrl;
    }

    /**
     * Returns the stored list itself, so a caller's edits show up in this object. It is null until
     * setAllImgUrls runs.
     */
    public ArrayList<String> getAllImgUrls() {
        return allImgUrls;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setAllImgUrls(ArrayList<String> allImgUrls) {
        this.allImgUrls = allImgUrls;
    }

    public boolean isSetupTeacher() {
        return setupTeacher;
    }

    public void setSetupTeacher(boolean setupTeacher) {
        this.setupTeacher = setupTeacher;
    }

    public void setDocMode(int docMode) {
        this.docMode = docMode;
    }

    public int getDocMode() {
        return docMode;
    }
}
