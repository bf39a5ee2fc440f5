// Stand-in for the SwiftPass payment SDK (billing, not served by any registry): the gateway's prepay answer.
package com.switfpass.pay.service;

import com.switfpass.pay.utils.XmlUtils;

import java.util.Map;

public class GetPrepayIdResult {

    private Map<String, String> values;

    /** Reads the gateway's XML answer; an answer that is no XML leaves nothing. */
    public void parseFrom(String content) {
        try {
            values = XmlUtils.parse(content);
        } catch (Exception e) {
            values = null;
        }
    }
}
