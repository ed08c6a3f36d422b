/*
 * Stores one text when it is built, and on each share rewrites the parameters only for the
 * built-in platform named "SinaWeibo".
 */
package com.solronix.business.tools.share;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * 分享内容回调：分享到新浪微博时只使用给定文本，不带图片。
 */
public class ShareTextCustomizer implements ShareContentCustomizeCallback {
  private String shareText;

  public ShareTextCustomizer(String txt) {
    this.shareText = txt;
  }

  @Override
  public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
    // Custom menu entries are skipped before the name check, so they keep their parameters.
    if (!(platform instanceof CustomPlatform)) {
      String name = platform.getName();
      if ("SinaWeibo".equals(name)) {
        paramsToShare.setText(shareText);
        paramsToShare.setImagePath(null);
      }
    }
  }
}
