package com.solronix.business.widget.drop;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Runs the drag of one WaterDrop at a time over the window of the activity that shows the lists
 * (attachActivity, again whenever a list's fragment is made). Let go farther than the maximum
 * drag distance (pixels) from where it started, the drop is done with; nearer, it goes back.
 */
public class DropManager {

    private static final DropManager INSTANCE = new DropManager();

    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private int maxDragDistance = 150;
    private DropCover cover;
    private WaterDrop dragged;
    private float startX, startY;

    public static DropManager getInstance() {
        return INSTANCE;
    }

    public void attachActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setMaxDragDistance(int maxDragDistance) {
        this.maxDragDistance = maxDragDistance;
    }

    boolean startDrag(WaterDrop drop, float rawX, float rawY) {
        Activity activity = activityRef.get();
        if (activity == null || dragged != null) {
            return false;
        }
        dragged = drop;
        int[] location = new int[2];
        drop.getLocationOnScreen(location);
        startX = location[0] + drop.getWidth() / 2f;
        startY = location[1] + drop.getHeight() / 2f;
        cover = new DropCover(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(cover,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drop.setVisibility(WaterDrop.INVISIBLE);
        update(rawX, rawY);
        return true;
    }

    void update(float rawX, float rawY) {
        if (cover != null) {
            cover.update(startX, startY, rawX, rawY, Math.max(dragged.getHeight(), 1) / 2f,
                    maxDragDistance, dragged.getText().toString());
        }
    }

    /**
     * Ends the drag; true when the drop was pulled away.
     */
    boolean finishDrag(float rawX, float rawY) {
        if (cover == null) {
            return false;
        }
        update(rawX, rawY);
        boolean broken = cover.isBroken();
        ((ViewGroup) cover.getParent()).removeView(cover);
        dragged.setVisibility(broken ? WaterDrop.GONE : WaterDrop.VISIBLE);
        cover = null;
        dragged = null;
        return broken;
    }
}
