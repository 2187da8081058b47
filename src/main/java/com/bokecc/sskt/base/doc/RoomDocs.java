/*
 * Groups a room's documents into a done list and an undone list, alongside an image host string,
 * in one Serializable holder.
 */
package com.bokecc.sskt.base.doc;

import java.io.Serializable;
import java.util.ArrayList;

public class RoomDocs implements Serializable {
    private String           imgHost;
    /**
     * The getters return the stored lists themselves, and all three fields stay null until their
     * setters run.
     */
    private ArrayList<DocInfo> doneDocs;
    private ArrayList<DocInfo> undoneDocs;
    
    
    public String getImgHost() {
        return imgHost;
    }
    
    public void setImgHost(String imgHost) {
        this.imgHost = imgHost;
    }
    
    public ArrayList<DocInfo> getDoneDocs() {
        return doneDocs;
    }
    
    public void setDoneDocs(ArrayList<DocInfo> doneDocs) {
        this.doneDocs = doneDocs;
    }
    
    public ArrayList<DocInfo> getUndoneDocs() {
        return undoneDocs;
    }
    
    public void setUndoneDocs(ArrayList<DocInfo> undoneDocs) {
        this.undoneDocs = undoneDocs;
    }
    
}
