/*
 * Shows a decoded result passed in the launching intent's extras. The text goes in a TextView, and
 * an optional compressed image goes in an ImageView sized from the width and height extras.
 */
package com.solronix.business.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.R;

/**
 * 确定结果
 *
 */
public class ResultActivity extends Activity {
    private TextView resultText;
    private ImageView resultImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        Bundle extras = getIntent().getExtras();
        resultImage = (ImageView) findViewById(R.id.result_image);
        resultText = (TextView) findViewById(R.id.result_text);
        // Without extras, the layout is shown as inflated.
        if (extras != null) {
            int width = extras.getInt("width");
            int height = extras.getInt("height");
            // width and height are used as pixel sizes, and a missing key reads as 0. Margins of
            // 30 dp on top and 20 dp on each side are converted to pixels for the current display
            // density.
            LinearLayout.LayoutParams  lps = new LinearLayout.LayoutParams(width,height);
            lps.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            lps.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            lps.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            resultImage.setLayoutParams(lps);
            String result = extras.getString("result");
            resultText.setText(result);
            byte[] compressedBitmap = extras.getByteArray("barcode_bitmap");
            Bitmap bitmap = null;
            // The barcode_bitmap bytes are decoded and copied into a mutable RGB_565 bitmap. When
            // the key is missing, null is set and the image view shows nothing.
            if (compressedBitmap != null) {
                bitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0,
                        compressedBitmap.length, null);
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            }
            resultImage.setImageBitmap(bitmap);
        }
    }

}
