/*
 * Seeds the media provider with five images, opens the picker with createIntent(app, 1, false) and
 * follows one pick through it: the paths it lists, the folders it groups them into, the switch to
 * one folder, and the result it finishes with. The picker's private fields displayPaths and
 * folderPopup are read by reflection, so renaming either field breaks this test.
 */
package com.solronix.business.photopiker;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.photopiker.domain.PhotoSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import standin.MediaImages;

/**
 * Picking a customer photo as the card screens do (one photo, no camera cell), from the images
 * in the stand-in media store.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    @Test
    public void picksAnImageFromAFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaImages.class, "media");
        // The third argument orders the list and the boolean marks the file as present. Front 300,
        // shot 250 and back 200 give front, shot, back. gone.jpg is dropped even though it has
        // 400, and the gif is dropped by its type even though it has 500.
        String front = MediaImages.add("DCIM/Camera/front.jpg", "image/jpeg", 300, true);
        String back = MediaImages.add("DCIM/Camera/back.jpg", "image/jpeg", 200, true);
        String shot = MediaImages.add("Pictures/Screenshots/shot.png", "image/png", 250, true);
        MediaImages.add("DCIM/Camera/gone.jpg", "image/jpeg", 400, false);
        MediaImages.add("Pictures/anim.gif", "image/gif", 500, true);

        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                ImagePickerActivity.createIntent(RuntimeEnvironment.getApplication(), 1, false)).setup().get();
        TextView folderName = picker.findViewById(R.id.tv_pop_win);
        // The label turning enabled is the signal that the scan has finished; reading displayPaths
        // before that could find the list not yet filled.
        waitUntil(folderName::isEnabled);
        // jpeg and png files that exist, newest first
        assertEquals(Arrays.asList(front, shot, back), ReflectionHelpers.getField(picker, "displayPaths"));

        folderName.performClick();
        ListPopupWindow popup = ReflectionHelpers.getField(picker, "folderPopup");
        ListView folders = popup.getListView();
        // Stays -1 when no entry is named Screenshots, and the item click below then asks the
        // adapter for position -1.
        int screenshots = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            PhotoSelection folder = (PhotoSelection) folders.getAdapter().getItem(i);
            if (folder.getName().equals("Screenshots")) {
                screenshots = i;
                assertEquals(Arrays.asList(shot), folder.getPaths());
            }
        }
        assertEquals(3, folders.getAdapter().getCount());
        folders.performItemClick(folders.getAdapter().getView(screenshots, null, folders), screenshots, 0);
        assertEquals("Screenshots", folderName.getText().toString());

        RecyclerView gallery = picker.findViewById(R.id.rv_photo_gallery);
        // A RecyclerView creates view holders only during layout, so without this measure and
        // layout findViewHolderForAdapterPosition returns null.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 480, 800);
        // A count of one, the single screenshot, shows that no extra cell comes before the images.
        assertEquals(1, gallery.getAdapter().getItemCount());
        gallery.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A single tap finishes the picker, because it was opened with a limit of 1.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new ArrayList<>(Arrays.asList(shot)), shadowOf(picker).getResultIntent().getSerializableExtra("data"));
    }
}
