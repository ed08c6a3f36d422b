/*
 * Read-only record of one banner with three text values and no setters. imageUrl is a path, so
 * loading it needs the file server prefix.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 首页广告图片: name, image path (under the file server's /omc) and the page it links to.
 */
public class HttpBannerPicDomain implements Serializable {
    private String name;
    private String imageUrl;
    private String linkAddress;

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkAddress() {
        return linkAddress;
    }
}
