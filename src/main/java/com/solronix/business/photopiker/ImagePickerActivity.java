/*
 * Lets the user pick one or several JPEG or PNG images from external storage, or take a new photo,
 * and returns the chosen absolute paths as a string list under the extra "data". onCreate reads
 * the maximum count and the camera flag from the launching intent: a maximum of 1 means
 * single-select, and any other value means multi-select. It then builds the title bar and a
 * three-column grid and starts a background thread. That thread queries the media store newest
 * first, groups paths by parent directory in folderMap, and fills allImagePaths and displayPaths.
 * When the thread finishes, it posts to ActivityHandler, which on the main thread pushes
 * displayPaths into GalleryAdapter and builds the folder popup; picking a folder there rebuilds
 * displayPaths from that folder's paths. selectedPaths is shared by the grid, the confirm and
 * preview buttons and the camera result, and when showCamera is set, position 0 of displayPaths is
 * reserved for the camera tile.
 */
package com.solronix.business.photopiker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solronix.business.R;
import com.solronix.business.photopiker.domain.PhotoSelection;
import com.solronix.business.tools.StatusBarTint;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 图片选择器
 *
 */
public class ImagePickerActivity extends FragmentActivity {


    /**
     * 拍照保存的地址
     */
    private final static String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YMImage" + File.separator;
    private Context hostContext = this;        // 上下文

    private ImageView backView;         // 返回
    private TextView titleView;         // 标题
    private TextView previewView;       // 预览
    private Button confirmButton;       // 确认
    private RecyclerView galleryView;
    private TextView folderNameView;    // 文件夹名称
    private ListPopupWindow folderPopup;    // popup窗口
    private FolderAdapter folderAdapter;    // 文件夹图片数据构造器
    private GalleryAdapter galleryAdapter;  // 图片列表数据构造器

    private int screenWidth;            // 屏幕宽度高度
    private int screenHeight;
    private LayoutInflater inflater;    // 装载器

    // arguments
    public int maxCount = 1;            // 最大选择数量
    /**
     * Read from the "show_camera" extra. When true, position 0 of the grid is the camera tile.
     */
    private boolean showCamera = true;  // 是否显示拍照图片

    private final String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_MODIFIED};
    private Uri externalImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; // 外部储存集合
    private ArrayList<String> allImagePaths = new ArrayList();   // 所有照片地址

    /**
     * Shared by the grid, the confirm button, the preview button and the camera result. Because it
     * is a set, a path cannot be chosen twice, and its iteration order is not the order in which
     * paths were tapped.
     */
    private HashSet<String> selectedPaths = new HashSet<>();    // 所选地址
    /**
     * readArguments overwrites this default from maxCount before any view reads it.
     */
    private int selectionMode = 1;                              // 选择模式   0 : 单选，1 : 多选
    /**
     * Holds what the grid shows: an optional camera slot at index 0, followed by the paths of the
     * current folder. It is rebuilt in place on the initial load and on each folder change.
     */
    private ArrayList<String> displayPaths = new ArrayList<>(); // 显示的地址
    /**
     * Keyed by the absolute path of each photo's parent directory; only the background query
     * thread fills it.
     */
    private HashMap<String, PhotoSelection> folderMap = new HashMap<>();// 文件夹图片地址
    /**
     * Set just before the camera is launched and read back in onActivityResult. It is null if no
     * shot was started in this activity instance.
     */
    private File cameraFile;            // 拍摄的照片文件

    private LinearLayout headLayout;
    /**
     * Created on the main thread while the activity is constructed, so its messages are handled on
     * the main thread even when they are sent from the query thread.
     */
    private ActivityHandler handler = new ActivityHandler(this);    // 页面消息处理器


    /**
     * Builds the launch intent; these extra keys must match the ones read in readArguments. The
     * chosen paths come back to the caller's onActivityResult as a string list under "data".
     */
    public static Intent createIntent(Context context, int selectMaxCount, boolean showCamera) {
        Intent intent = new Intent(context, ImagePickerActivity.class);
        intent.putExtra("chose_count", selectMaxCount);
        intent.putExtra("show_camera", showCamera);
        return intent;
    }

    /**
     * Sets or clears only the translucent-status bit and leaves the other window flags as they
     * are. The flag needs API 19, so callers check the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker_layout);
        // Order matters here. readArguments must run before initTitleViews, which reads
        // selectionMode. initGallery must create the adapter and the folder name view before
        // loadImages, because the handler callback uses both.
        initTitleBar();
        readArguments();
        initTitleViews();   // 初始化标题栏控件
        initGallery();      // 初始化相册控件
        loadImages();       // 加载图片数据
    }

    /**
     *
     * Description: 将状态栏设置为透明并着色，同时将内容下移
     *
     * @param activity activity
     * @param color    状态栏颜色
     */
    public void applyStatusBarColor(Activity activity, int color) {
        // Below API 19 nothing happens, so the content keeps its normal position and the status
        // bar keeps the system color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
            // The top margin pushes the content below the now translucent status bar; after that,
            // the tint object is given the requested color.
            applyStatusBarMargin();
            StatusBarTint tintManager = new StatusBarTint(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        }
    }

    /**
     * Description: 为activity的content view设置MarginTop属性
     */
    protected void applyStatusBarMargin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams layoutParams;
            FrameLayout fParent = (FrameLayout) findViewById(R.id.fl_parent);
            layoutParams = (FrameLayout.LayoutParams) fParent.getLayoutParams();
            // The height is 0 when the reflective lookup fails, which leaves the content flush
            // with the top edge.
            layoutParams.topMargin = getStatusBarHeight();
            fParent.setLayoutParams(layoutParams);
        }
    }

    /**
     * Description: 获取状态栏高度像素值
     *
     * @return statusBarHeight
     */
    protected int getStatusBarHeight() {
        int result = 0;
        try {
            // Reads the framework's internal dimen resource id for the status bar height by
            // reflection, then resolves it to pixels. Any failure along the way is caught, and 0
            // is returned.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }


    /**
     * 引入头部
     */
    public void addHeadLayout(int layoutId) {
        // Makes the head container visible and appends the given layout so that it fills the
        // container; addView appends, so each call adds another copy.
        headLayout = (LinearLayout) findViewById(R.id.ll_head);
        headLayout.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        headLayout.addView(view, params);
    }

    /**
     * 共同具有的TitleBar的UI，包括菜单按钮以及返回按钮
     */
    public void initTitleBar() {
        applyStatusBarColor(ImagePickerActivity.this, 0xff473587);
        addHeadLayout(R.layout.view_image_picker_title);
        findViewById(R.id.ll_head_group).setVisibility(View.VISIBLE);
    }

    /**
     * 初始化标题栏控件
     */
    private void initTitleViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("选择照片");
        backView = (ImageView) findViewById(R.id.iv_back);
        confirmButton = (Button) findViewById(R.id.btn_right);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only multi-select wires up the confirm button. It starts disabled and grey, and the grid
        // or the camera result enables it once selectedPaths is non-empty. In single-select, a tap
        // on an image returns at once instead.
        if (selectionMode == 1) {
            confirmButton.setText("确定  ");
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(0xffaaaaaa);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the set into an ArrayList because the result is passed as a string
                    // list. The list follows the set's iteration order, not the order of taps.
                    Intent data = new Intent();
                    ArrayList<String> selectedPathList = new ArrayList<>();
                    selectedPathList.addAll(selectedPaths);
                    data.putExtra("data", selectedPathList);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    /**
     * 获取数据
     */
    private void readArguments() {
        Intent intent = getIntent();
        // A missing extra defaults to 1, which means single-select. For example, 9 gives
        // multi-select with a cap of 9, while 1 gives single-select, where one tap returns
        // immediately.
        maxCount = intent.getIntExtra("chose_count", 1);
        if (maxCount == 1) {
            selectionMode = 0;
        } else {
            selectionMode = 1;
        }
        showCamera = intent.getBooleanExtra("show_camera", true);

    }

    private void initGallery() {
        // The screen width must be known before the adapter is built, because its constructor
        // sizes each cell as a third of it; for example, 1080 px gives 360 px squares.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        inflater = LayoutInflater.from(hostContext);
        galleryView = (RecyclerView) findViewById(R.id.rv_photo_gallery);
        folderNameView = (TextView) findViewById(R.id.tv_pop_win);
        // Stays disabled until showFolderPopup builds the popup, which happens only when the query
        // found at least one image.
        folderNameView.setEnabled(false);


        galleryAdapter = new GalleryAdapter(selectedPaths);
        galleryView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        galleryView.setLayoutManager(layoutManager);
        galleryView.setAdapter(galleryAdapter);

        // 监听滑动：停止时恢复加载，甩动时暂停加载
        galleryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 is RecyclerView's idle state and 2 is its settling (fling) state. Image loads
                // pause during a fling and resume once scrolling stops, and dragging (state 1)
                // changes nothing.
                switch (newState) {
                    case 0:
                        Glide.with(ImagePickerActivity.this).resumeRequests();
                        break;
                    case 2:
                        Glide.with(ImagePickerActivity.this).pauseRequests();
                        break;
                    default:
                        break;
                }
            }
        });


        folderNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // folderPopup stays null when no images were found, so the tap is ignored. The
                // list background is set after show because the popup's ListView exists only once
                // it is showing.
                if (folderPopup != null) {
                    if (folderPopup.isShowing()) {
                        folderPopup.dismiss();
                    } else {
                        folderPopup.show();
                        ListView listView = folderPopup.getListView();
                        listView.setBackgroundColor(0xfff8f8f8);
                    }
                }
            }
        });

        // 预览按钮
        previewView = (TextView) findViewById(R.id.tv_preview);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens one selected file in an external viewer. Since selectedPaths is a HashSet,
                // which file opens is not tied to selection order. With nothing selected, the tap
                // does nothing.
                if (!selectedPaths.isEmpty()) {
                    Iterator<String> iterator = selectedPaths.iterator();
                    File picFile = new File(iterator.next());
                    //创建查看的意图
                    Intent LookIntent = new Intent();
                    // 设置查看的属性
                    LookIntent.setAction(Intent.ACTION_VIEW);
                    // 设置查看的数据类型
                    LookIntent.setDataAndType(Uri.fromFile(picFile), "image/*");
                    // 通过Intent对象启动另外一个Activity
                    startActivity(LookIntent);
                }
            }
        });
    }

    /**
     * 加载图片数据
     */
    private void loadImages() {
        // 获取图像数据
        queryImages();
    }

    /**
     * 获取图片
     */
    public void queryImages() {
        // Without mounted external storage, a toast is shown and no thread starts. The grid then
        // keeps only the camera tile (if enabled), and the folder popup is never built.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(ImagePickerActivity.this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(


                new Runnable() {
                    public void run() {
                        try {
                            // Only JPEG and PNG rows are returned, newest modification first, so
                            // the first path added to each folder and to allImagePaths is its most
                            // recent image. Columns follow projection, so index 0 is the DATA file
                            // path.
                            Cursor cursor = ImagePickerActivity.this.getContentResolver().query(ImagePickerActivity.this.externalImageUri, ImagePickerActivity.this.projection, "mime_type=? or mime_type=?", new String[]{"image/jpeg", "image/png"}, "date_modified DESC");
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        PhotoSelection photoSelection;
                                        String path = cursor.getString(0);
                                        // Rows whose file, or whose parent directory, is missing
                                        // on disk are skipped entirely.
                                        if (path != null && new File(path).exists()) {
                                            File file = new File(path).getParentFile();
                                            if (file.exists()) {
                                                String owner = file.getAbsolutePath();
                                                // The first path in a directory creates that
                                                // directory's PhotoSelection, and later paths are
                                                // appended, so each folder's list keeps the
                                                // newest-first order.
                                                if (!ImagePickerActivity.this.folderMap.containsKey(owner)) {
                                                    photoSelection = new PhotoSelection(owner, path);
                                                    photoSelection.getPaths().add(path);
                                                    ImagePickerActivity.this.folderMap.put(owner, photoSelection);
                                                } else {
                                                    photoSelection = (PhotoSelection) ImagePickerActivity.this.folderMap.get(owner);
                                                    photoSelection.getPaths().add(path);
                                                }
                                                ImagePickerActivity.this.allImagePaths.add(path);
                                            }
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                // displayPaths is rebuilt from scratch: a camera slot first when
                                // showCamera is set, then every image path. For example, with the
                                // camera on and two images, the list has three entries and index 0
                                // is the camera tile.
                                ImagePickerActivity.this.displayPaths.clear();
                                if (ImagePickerActivity.this.showCamera) {
                                    ImagePickerActivity.this.displayPaths.add("");
                                }
                                ImagePickerActivity.this.displayPaths.addAll(ImagePickerActivity.this.allImagePaths);
                                // The message carries no data; it only tells the main thread to
                                // read the lists just filled. It is sent only when the cursor is
                                // non-null.
                                ImagePickerActivity.this.handler.sendMessage(ImagePickerActivity.this.handler.obtainMessage());
                            }
                        } catch (Exception e) {
                        }
                    }
                }

        ).start();

    }

    public void refreshGallery() {
        // updateData copies displayPaths into the adapter's own list, so later changes to
        // displayPaths show only after another call.
        galleryAdapter.updateData(displayPaths);
    }

    public void showFolderPopup() {

        // With no images there is nothing to browse: folderPopup stays null and the folder name
        // view stays disabled.
        if (allImagePaths == null || allImagePaths.size() == 0) {
            return;
        }

        folderPopup = new ListPopupWindow(ImagePickerActivity.this, null, R.style.ListPopupWindowStyle);
        List<PhotoSelection> folderList = new ArrayList<>();

        // 第一个文件夹
        PhotoSelection firstPhotoSelection = new PhotoSelection("/所有图片", allImagePaths.get(0));
        // The all-images entry gets the newest image as its second constructor argument and the
        // whole allImagePaths list as its paths. It sits at position 0, which FolderAdapter's
        // initial selectedIndex of 0 marks as checked.
        firstPhotoSelection.setPaths(allImagePaths);
        folderList.add(0, firstPhotoSelection);
        // Real folders follow it in HashMap iteration order, which is not sorted by name or date.
        folderList.addAll(folderMap.values());
        folderAdapter = new FolderAdapter(folderList, ImagePickerActivity.this);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setWidth(screenWidth);
        // The division happens first, in integers: a 1920 px screen gives 1920 / 3 * 2 = 1280 px,
        // and a 1000 px screen gives 333 * 2 = 666.
        folderPopup.setHeight(screenHeight / 3 * 2);
        folderPopup.setAnchorView(folderNameView);
        folderNameView.setEnabled(true);
        folderPopup.setModal(true);
        folderPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        folderPopup.setHorizontalOffset(0);
        folderPopup.setAnimationStyle(R.style.ListPopupAniStyle);
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoSelection photoSelection = null;
                try {
                    // getItem throws for a position outside the list. The exception is swallowed,
                    // and the null check below then ignores the click.
                    photoSelection = (PhotoSelection) parent.getAdapter().getItem(position);
                } catch (IndexOutOfBoundsException e) {
                }

                if (photoSelection != null) {
                    // Rebuilds displayPaths the same way as the initial load, camera slot first,
                    // so grid positions keep their meaning after a folder switch. selectedPaths is
                    // left as it is, so images chosen in other folders stay chosen.
                    folderAdapter.setSelectedIndex(position);
                    displayPaths.clear();
                    if (showCamera) {
                        displayPaths.add(0, "");
                    }
                    displayPaths.addAll(photoSelection.getPaths());
                    folderPopup.dismiss();
                    folderNameView.setText(photoSelection.getName());
                    galleryAdapter.updateData(displayPaths);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful camera results are handled; a cancelled shot leaves the selection
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GalleryAdapter.CAMERA_REQUEST_CODE && selectionMode == 0) {  // 单选
                // The file must exist and be longer than 10 bytes to count as a photo.
                // Single-select returns it as the only result and does not touch selectedPaths.
                if (cameraFile != null && cameraFile.exists() && cameraFile.length() > 10) {
                    Intent pdata = new Intent();
                    ArrayList<String> selectedPathList = new ArrayList<>();
                    selectedPathList.add(cameraFile.getAbsolutePath());
                    pdata.putExtra("data", selectedPathList);
                    setResult(RESULT_OK, pdata);
                    finish();
                    // finish does not stop this method, so the media scan broadcast is still sent
                    // after the result is set.
                    notifyMediaScanner();
                } else {
                    Toast.makeText(ImagePickerActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == GalleryAdapter.CAMERA_REQUEST_CODE && selectionMode == 1) {   // 多选
                if (cameraFile != null && cameraFile.exists() && cameraFile.length() > 10) {
                    // No cap check is needed here, because in multi-select the camera tile
                    // launches only while selectedPaths.size() is below maxCount.
                    selectedPaths.add(cameraFile.getAbsolutePath());
                    // Inserts the new photo just after the camera tile. For example, [camera, a,
                    // b] becomes [camera, new, a, b]. With the camera hidden, the photo goes to
                    // index 0, and Math.min keeps the index valid if the list is empty.
                    displayPaths.add(Math.min(showCamera ? 1 : 0, displayPaths.size()), cameraFile.getAbsolutePath());
                    // The new cell binds as selected, because selectedPaths already holds its
                    // path.
                    refreshGallery();
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(0xffffffff);
                    notifyMediaScanner();
                } else {
                    Toast.makeText(ImagePickerActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    // 通知系统相册刷新
    public void notifyMediaScanner() {
        // Asks the media scanner to index the new photo, so the media store and later queries of
        // it include the file.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(cameraFile));
        sendBroadcast(scanIntent);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory cache, then ends the app's own process, which also stops any
        // other component running in it.
        Glide.get(ImagePickerActivity.this).clearMemory();
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    // handler
    private static class ActivityHandler extends Handler {

        /**
         * A weak reference lets the activity be collected even if a message is still queued when
         * it is destroyed.
         */
        private WeakReference<Activity> activityRef;

        ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Acts only while the activity is still alive; a message that arrives after it was
            // collected is dropped.
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    if (activity instanceof ImagePickerActivity) {
                        ((ImagePickerActivity) activity).refreshGallery();
                        ((ImagePickerActivity) activity).showFolderPopup();
                    }
                }
            }
        }
    }

    /**
     * An inner, non-static adapter. It reads the activity's inflater, screenWidth, selectedPaths,
     * selectionMode, maxCount and confirmButton directly, and it writes cameraFile. Its list is a
     * private copy of displayPaths, set through updateData.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Matched in onActivityResult to recognise the camera result.
         */
        private static final int CAMERA_REQUEST_CODE = 8194;
        private static final int ITEM_TYPE_IMAGE = 1;
        private static final int ITEM_TYPE_CAMERA = 2;

        private ArrayList<String> imagePaths = new ArrayList<>();
        private RecyclerView.LayoutParams itemLayoutParams; // 子View的布局参数


        public GalleryAdapter(HashSet<String> selectedPaths) {
            // A single LayoutParams instance is shared by every cell. It makes each cell a square
            // a third of the screen wide so the three-column grid is filled, so screenWidth must
            // already be set.
            itemLayoutParams = new RecyclerView.LayoutParams(screenWidth / 3, screenWidth / 3);
        }




        public void updateData(List<String> newData) {
            // A null argument clears the grid, and notifyDataSetChanged rebinds every visible
            // cell.
            imagePaths.clear();
            if (newData != null) {
                imagePaths.addAll(newData);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == ITEM_TYPE_CAMERA) {
                holder = new CameraViewHolder(inflater.inflate(R.layout.activity_photo_picker_recycleview_item_photo_camera, parent, false));
            } else {
                holder = new ImageViewHolder(inflater.inflate(
                        R.layout.activity_photo_picker_recycleview_item_photo_image, parent, false));

            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is recomputed from the position. onCreateViewHolder received the same
            // value, so the cast below matches the holder type it created.
            int viewType = getItemViewType(position);
            if (viewType == ITEM_TYPE_IMAGE) {
                final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                // path is final, so the click listener attached on each bind captures this cell's
                // own path.
                final String path = imagePaths.get(position);
                loadImage(path, imageViewHolder.imageView);
                // 是否被选中
                if (selectedPaths.contains(path)) {
                    // Alpha and check state are set on every bind, because holders are recycled
                    // and may still show the previous path's state.
                    imageViewHolder.imageView.setAlpha(0.6f);
                    imageViewHolder.checkBox.setSelected(true);
                } else {
                    imageViewHolder.imageView.setAlpha(1.0f);
                    imageViewHolder.checkBox.setSelected(false);
                }
                // 监听
                imageViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onClick(View v) {
                        if (selectionMode == 1) {
                            if (selectedPaths.contains(path)) {
                                selectedPaths.remove(path);
                                imageViewHolder.imageView.setAlpha(1.0f);
                                imageViewHolder.checkBox.setSelected(false);
                            } else {
                                //如果超过可以选择的大小
                                if (selectedPaths.size() >= maxCount) {
                                    // Reached only when the set is already at the cap. For
                                    // example, with maxCount 3 and three images chosen, a fourth
                                    // tap only shows this toast and returns, leaving the selection
                                    // and the button untouched.
                                    Toast.makeText(hostContext, "你最多只能选择" + maxCount + "张照片", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                selectedPaths.add(path);
                                imageViewHolder.imageView.setAlpha(0.6f);
                                imageViewHolder.checkBox.setSelected(true);
                            }
                            // 处理选择按钮激活状态
                            if (selectedPaths.isEmpty()) {
                                // Deselecting the last image disables and greys the button again;
                                // any non-empty selection enables it below.
                                confirmButton.setEnabled(false);
                                confirmButton.setTextColor(0xffaaaaaa);
                            } else {
                                confirmButton.setEnabled(true);
                                confirmButton.setTextColor(0xffffffff);
                            }
                        } else {
                            // Single-select replaces any earlier choice and returns the one path
                            // at once.
                            selectedPaths.clear();
                            selectedPaths.add(path);
                            Intent data = new Intent();
                            ArrayList<String> selectedPathList = new ArrayList<>();
                            selectedPathList.addAll(selectedPaths);
                            data.putExtra("data", selectedPathList);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });
            } else {
                CameraViewHolder cameraViewHolder = (CameraViewHolder) holder;
                cameraViewHolder.cameraLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionMode == 1) {
                            // In multi-select, the camera opens only while the selection is below
                            // the cap, so the photo added in onActivityResult cannot take it past
                            // maxCount.
                            if (selectedPaths.size() < maxCount) {
                                launchCamera();
                            } else {
                                Toast.makeText(hostContext, "你最多只能选择" + maxCount + "张照片", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            launchCamera();
                        }
                    }
                });
            }
        }

        /**
         * 调用系统相机拍照
         */
        public void launchCamera() {
            // Creates the save directory if needed. cameraFile is set before launching so
            // onActivityResult can check the written file.
            File fileDir = new File(saveDir);
            fileDir.mkdirs();
            // The name is the literal img, an underscore, then the date and the time to the
            // second, plus .jpg.
            String timeStamp = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            timeStamp += ".jpg";
            cameraFile = new File(fileDir, timeStamp);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            // The camera app writes the full image to this file URI; the result intent itself is
            // never read.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));

            try {
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // When no app can handle the capture intent, a warning toast is shown instead and
                // cameraFile stays set to the unwritten file.
                e.printStackTrace();
                SuperToastFactory.create(hostContext, "手机上没有可使用的图片，请重新选择！", SuperToast.ToastStyle.WARNING, 5000).show();
            }
        }

        public void loadImage(String path, ImageView imageView) {
            // Decodes the image at cell size with a center crop and no disk caching, showing a
            // placeholder until the file loads.
            Glide.with(ImagePickerActivity.this).load("file://" + path)
                    .override(screenWidth / 3, screenWidth / 3)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.aot)
                    .into(imageView);
        }

        @Override
        public int getItemViewType(int position) {
            // The camera tile is chosen by position alone, whatever string sits at index 0 of the
            // list.
            if (showCamera && position == 0) {
                return ITEM_TYPE_CAMERA;
            } else {
                return ITEM_TYPE_IMAGE;
            }
        }

        /**
         * 列表的条目数
         */
        @Override
        public int getItemCount() {
            // Returns 1 for an empty list when the camera is enabled, so the camera tile shows
            // before the query finishes or when no images exist. Position 0 is then a camera cell
            // and never reads the empty list.
            if (showCamera && imagePaths.size() == 0) {
                return 1;
            }
            return imagePaths.size();
        }

        // 图片item
        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView; // 图像
            public ImageButton checkBox; // 选中状态载体
            public FrameLayout container;   // 点击区域

            public ImageViewHolder(View itemView) {
                super(itemView);
                // Applies the shared square size so that three cells fill the grid's width.
                itemView.setLayoutParams(itemLayoutParams);
                imageView = (ImageView) itemView.findViewById(R.id.iv_image);
                checkBox = (ImageButton) itemView.findViewById(R.id.checkimages);
                container = (FrameLayout) itemView.findViewById(R.id.fl_image_container);
            }
        }

        // 拍摄的ViewHolder
        public class CameraViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout cameraLayout;

            public CameraViewHolder(View itemView) {
                super(itemView);
                itemView.setLayoutParams(itemLayoutParams);
                cameraLayout = (LinearLayout) itemView.findViewById(R.id.camera_lin);
            }
        }


    }

}
