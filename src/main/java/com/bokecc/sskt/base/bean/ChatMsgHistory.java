/*
 * Wraps a list of ChatPublic entries; the getter returns the stored list itself, and it is null
 * until set.
 */
package com.bokecc.sskt.base.bean;

import java.util.ArrayList;

public class ChatMsgHistory {

    private ArrayList<ChatPublic> chatHistoryData;

    public ArrayList<ChatPublic> getChatHistoryData() {
        return chatHistoryData;
    }

    public void setChatHistoryData(ArrayList<ChatPublic> chatHistoryData) {
        this.chatHistoryData = chatHistoryData;
    }
}
