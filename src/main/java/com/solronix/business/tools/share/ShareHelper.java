/*
 * Shares the app's download page through a OnekeyShare menu. shareApp stores the caller's context
 * in a static field and passes a fixed page URL to showShareMenu. showShareMenu fills in title,
 * text, link and a locally cached icon, adds two custom entries (SMS and copy link), and opens the
 * menu. The stored context is read by showShareMenu, by both click listeners and by saveShareIcon,
 * so shareApp must run before any of them.
 */
package com.solronix.business.tools.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mob.tools.b.g;
import com.solronix.business.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 第三方分享辅助类
 */
public class ShareHelper {

  /**
   * Each shareApp call overwrites this field, and the menu listeners read it when tapped, so they
   * use the context from the latest call.
   */
  private static Context context;//调用分享方法的上下文语境

  /**
   * 分享APP
   */
  public static void shareApp(Context cntx) {
    context = cntx;
    String url = "http://share.example/share/app.html";
    showShareMenu(url);
  }

  // 分享设置
  protected static void showShareMenu(final String url) {
    OnekeyShare oks = new OnekeyShare();

    //标题的图文字段
    oks.setTitle("远盟Mobile-示例集团旗下的移动转售业务运营平台");
    // 标题链接
    oks.setTitleUrl(url);
    // 分享文本
    oks.setText("专为示例通信合作伙伴打造的运营管理的平台。");
    // 分享图片
    String path = saveShareIcon(context);
    // The path is null when saveShareIcon failed, and it is passed on unchanged.
    oks.setImagePath(path);
    // 分享链接
    oks.setUrl(url);
    // 评论
    oks.setComment(url);
    // 站点地址
    oks.setSiteUrl(url);

    // 是否直接分享（true则直接分享）
    oks.setSilent(false);

    // 设置分享菜单的界面为简洁版
    oks.setDialogMode();
    // 授权时不使用SSO
    oks.disableSSOWhenAuthorize();

    oks.setShowCodeIcon(true);
    // Opens the SMS composer with an empty "smsto:" recipient and a body of the fixed text
    // followed by the URL. NEW_TASK lets startActivity work even when the stored context is not an
    // Activity.
    oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_ic_messages),
        context.getResources().getString(R.string.more_sms),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Uri uri = Uri.parse("smsto:");
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra("sms_body", "远盟Mobile-示例集团旗下的移动转售业务运营平台，专为示例通信合作伙伴打造的运营管理的平台。" + url);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
          }
        });
    oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_ic_copylink),
        context.getResources().getString(R.string.more_copy),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Copies the same text and URL as the SMS body to the clipboard through the older
            // android.text clipboard API.
            ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboardManager.setText("远盟Mobile-示例集团旗下的移动转售业务运营平台，专为示例通信合作伙伴打造的运营管理的平台。" + url);
            Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
          }
        });
    // 启动分享GUI
    oks.show(context);
    // Weibo shares get this text in place of the menu text, with no image.
    oks.setShareContentCustomizeCallback(new ShareTextCustomizer("远盟Mobile-示例集团旗下的移动转售业务运营平台，专为示例通信合作伙伴打造的运营管理的平台。" + url));

  }

  /**
   * Builds the icon path by appending the fixed file name to the directory string returned by g.c.
   * Any exception is printed and turns into a null return.
   */
  private static String saveShareIcon(Context context) {
    try {
      String dataPath = g.c(context, null);
      String fullPath = dataPath + "ymeng_share_icon.jpg";

      // 判断图片文件是否存在，不存在就创建
      File file = new File(fullPath);
      // The JPEG is written only when the file is missing. After that the existing file is reused,
      // so a changed drawable is not picked up.
      if (!file.exists()) {
        file.createNewFile();
        // 得到 bitmap
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.ym_ic_icon);
        // 得到文件流，向一个指定的文件（file）中写入数据
        FileOutputStream fOut = new FileOutputStream(file);
        // 将bitmap压缩后写入输出流(参数依次为图片格式、图片质量和输出流)
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        fOut.flush();
        fOut.close();
      }
      return fullPath;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }
}
