/*
 * Decoded form of the remote service's JSON reply: callers treat errcode 0 as success, description
 * is logged and relayed on failure, and data holds the "dbs" or "middlewares" list for the list
 * actions.
 */
package kd.bos.eye.api.sso.cosmiceye;

import java.util.Map;

public class CosmiceyeResponse {
    private int errcode;
    private String description;
    private String description_cn;
    private Map data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription_cn() {
        return description_cn;
    }

    public void setDescription_cn(String description_cn) {
        this.description_cn = description_cn;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }
}
