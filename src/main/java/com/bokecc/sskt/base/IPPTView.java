/*
 * Callback contract for showing slide backgrounds and slide history from page info or JSON
 * messages.
 */
package com.bokecc.sskt.base;

import com.bokecc.sskt.base.doc.PageInfo;

import org.json.JSONObject;

public interface IPPTView {

    void setPPTBackground(PageInfo pageInfo);

    void setPPTHistory(JSONObject message);

    void setPPTDocBackground(JSONObject message);

    void setNOPPTDocBackground();

    void setDocBackground();

}
