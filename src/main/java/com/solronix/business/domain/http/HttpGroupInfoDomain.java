/*
 * Serializable holder of one group id with only a getter, so gid stays null unless set
 * reflectively.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * A chat group as the server answers it; gid is its room's name at conference.chat.example.
 */
public class HttpGroupInfoDomain implements Serializable {
    private String gid;

    public String getGid() {
        return gid;
    }
}
