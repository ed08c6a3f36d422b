/*
 * Wraps the banner list. getBannerPics returns the stored ArrayList itself, which is null until
 * set.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 首页广告图片返回包的数据部分。
 */
public class HttpBannerPicsDataDomain implements Serializable {
    private ArrayList<HttpBannerPicDomain> bannerPics;

    public ArrayList<HttpBannerPicDomain> getBannerPics() {
        return bannerPics;
    }
}
