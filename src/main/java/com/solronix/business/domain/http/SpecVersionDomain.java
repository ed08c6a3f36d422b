package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 后台给服务器的版本信息
 */

public class SpecVersionDomain implements Serializable{

    // 选号品牌名称
    private String buddyName;
    // Logo下载路径
    private String logoPath;
    // Logo文件大小
    private String logoSize;
    // 版权信息
    private String copyrightCn;
    private String copyrightEn;

    public String getBuddyName() {
        return buddyName;
    }

    public void setBuddyName(String buddyName) {
        this.buddyName = buddyName;
    }

    /**
     * The accessor order differs from the field order, which has no effect on behavior.
     */
    public String getLogoSize() {
        return logoSize;
    }

    public void setLogoSize(String logoSize) {
        this.logoSize = logoSize;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getCopyrightCn() {
        return copyrightCn;
    }

    public void setCopyrightCn(String copyrightCn) {
        this.copyrightCn = copyrightCn;
    }

    public String getCopyrightEn() {
        return copyrightEn;
    }

    public void setCopyrightEn(String copyrightEn) {
        this.copyrightEn = copyrightEn;
    }

    /**
     * Each value is printed in single quotes, so an unset logoSize appears as logoSize='null'.
     */
    @Override
    public String toString() {
        return "SpecVersionDomain{" +
                "buddyName='" + buddyName + '\'' +
                ", logoPath='" + logoPath + '\'' +
                ", logoSize='" + logoSize + '\'' +
                ", copyrightCn='" + copyrightCn + '\'' +
                ", copyrightEn='" + copyrightEn + '\'' +
                '}';
    }
}
