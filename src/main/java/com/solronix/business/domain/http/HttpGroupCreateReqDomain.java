/*
 * Request for creating a group, filled once by the constructor and exposing no accessors, with
 * format always set to json.
 */
package com.solronix.business.domain.http;

import java.util.List;

public class HttpGroupCreateReqDomain extends HttpReqBase {
    private String token;
    /**
     * Public, unlike the other fields, so gname can be reassigned after construction.
     */
    public String gname;
    private List<String> master;
    private List<String> uidList;
    @SuppressWarnings("unused")
    private String format;

    public HttpGroupCreateReqDomain(String token, String gname, List<String> master, List<String> uidList) {
        super();
        this.token = token;
        this.gname = gname;
        this.master = master;
        this.uidList = uidList;
        format = "json";
    }
}
