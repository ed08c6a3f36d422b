/*
 * Lets an operator pick a main package and optional add-ons for a newly opened card, then submit
 * the order. Each picker button launches OpenCardHandlerPackageWebActivity for a result, and the
 * returned "info" string is parsed by setPackageChoice or setOptionalPackages into packageInfo and
 * optionalPackages. Both fields are read back by the pickers, to preselect choices, and by the
 * commit button. Commit signs a timestamp with the stored RegistrationInfo and runs
 * SubmitPackageTask off the main thread, which posts its outcome to handler for the toast or error
 * dialog. Leaving through either back control first asks for confirmation.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.OptionalPackageInfoDomain;
import com.solronix.business.domain.PackageInfoDomain;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.OpenCardHandlerPackageWebActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Desc : 新开通卡的业务套餐处理页面
 */

public class HandlerPackageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Picker URLs are built once in initParams: mealUrl serves the main-package picker and
     * packageUrl the add-on picker.
     */
    private String packageUrl;
    private String mealUrl;
    private LayoutInflater inflater;

    /**
     * Taken from the launching Intent; each is null if its extra is absent. phoneNum and randomKey
     * are later sent with the order.
     */
    private String userName, phoneNum;
    private String randomKey;
    private TextView phoneText, nameText;
    private Button choicePackageButton, choiceOptionalPackageButton, commitButton;

    private LinearLayout choiceOptionalPackageLayout, choicedPackageLayout, optionalPackageContainer;
    private TextView choicedPackageNameText;

    /**
     * 主要套餐信息
     */
    private PackageInfoDomain packageInfo;
    /**
     * Add-ons currently chosen, in the order the picker returned them; never null, and cleared and
     * rebuilt by setOptionalPackages on each result.
     */
    private List<OptionalPackageInfoDomain> optionalPackages = new ArrayList<>();

    /**
     * Shown while SubmitPackageTask runs and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    private TitleBarHelper titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        // The child layout must be set before initViews looks up its views.
        setChildContentView(R.layout.activity_open_card_handler_package);
        setDefaultHeadContentView();

        // initParams must run before initViews, because initViews writes phoneNum and userName
        // into the labels.
        initParams();
        initTitleBar();
        initViews();
    }

    private void initParams() {
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        phoneNum = intent.getStringExtra("phoneNum");
        randomKey = intent.getStringExtra("randomKey");

        mealUrl = ServerEndpoints.buildUrl("/eas/whiteCard/list_meal.html", 3, 1);
        packageUrl = ServerEndpoints.buildUrl("/eas/whiteCard/list_package.html", 3, 1);
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(HandlerPackageActivity.this);
        titleBar. setContactNameClick(0, null)
                . setTitle(getString(R.string.ymeng_open_card_uninit_handler_package_title))
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same confirmation as the hardware back key in onKeyDown. Only the "我要放弃"
                        // button is given a listener, and that listener finishes the activity.
                        Dialog dialog = DialogUtils.createCommonDialog(HandlerPackageActivity.this, "提示", "您确定要放弃本次开白卡操作，并且该手机号码将会冻结5分钟？", "我要放弃", "我再想想", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null);
                        dialog.show();

                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key, so the activity ends only through the dialog's confirm button;
        // other keys fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Dialog dialog = DialogUtils.createCommonDialog(HandlerPackageActivity.this, "提示", "您确定要放弃本次开白卡操作，并且该手机号码将会冻结5分钟？", "我要放弃", "我再想想", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, null);
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Inflater kept for setOptionalPackages, which inflates one row per add-on.
        inflater = LayoutInflater.from(appContext);

        phoneText = (TextView) findViewById(R.id.tv_open_uninit_card_handler_package_user_phone);
        nameText = (TextView) findViewById(R.id.tv_open_uninit_card_handler_package_user_name);
        choicePackageButton = (Button) findViewById(R.id.btn_open_uninit_card_handler_package_choice_package);
        choiceOptionalPackageButton = (Button) findViewById(R.id.btn_open_uninit_card_handler_package_choice_optional_package);
        commitButton = (Button) findViewById(R.id.btn_open_card_handler_package_commit);

        choiceOptionalPackageLayout = (LinearLayout) findViewById(R.id.ll_open_uninit_card_handler_package_choice_optional_package);
        choicedPackageLayout = (LinearLayout) findViewById(R.id.ll_open_uninit_card_handler_package_choiced_package);
        choicedPackageNameText = (TextView) findViewById(R.id.tv_open_uninit_card_handler_package_choiced_package_name);
        optionalPackageContainer = (LinearLayout) findViewById(R.id.ll_open_uninit_card_handler_package_choiced_package_container);

        choicePackageButton.setOnClickListener(this);
        choiceOptionalPackageButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        // A missing extra shows as the text "null", because string concatenation converts null
        // that way.
        phoneText.setText("手机号码:" + phoneNum);
        nameText.setText("客户姓名:" + userName);
    }

    /**
     * Parses the main-package result, which is expected to be exactly three '&'-separated fields.
     * For "a&b&c", PackageInfoDomain receives b, a, c and "b" is shown as the chosen name; the
     * button becomes "更改", the add-on section appears and commit is enabled. Null, empty or any
     * other field count resets the button to "订购" and disables commit, but leaves the previous
     * packageInfo in place.
     */
    private void setPackageChoice(String sPackages) {
        if (sPackages == null) {
            choicePackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choicePackageButton.setText("订购");
            commitButton.setEnabled(false);
            commitButton.setTextColor(0xffa2a2a2);
            return;
        }
        if (sPackages.isEmpty()) {
            choicePackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choicePackageButton.setText("订购");
            commitButton.setEnabled(false);
            commitButton.setTextColor(0xffa2a2a2);
            return;
        }
        String[] packages = null;
        try {
            packages = sPackages.split("&");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        if (packages == null) {
            choicePackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choicePackageButton.setText("订购");
            commitButton.setEnabled(false);
            commitButton.setTextColor(0xffa2a2a2);
            return;
        }
        // split drops trailing empty fields, so "a&b&" yields two fields and lands in the else
        // branch, while "a&&c" keeps its empty middle field and still counts as three.
        if (packages.length == 3) {
            packageInfo = new PackageInfoDomain(packages[1], packages[0], packages[2]);
            choicedPackageLayout.setVisibility(View.VISIBLE);
            choicedPackageNameText.setText(packages[1]);
            choicePackageButton.setBackgroundResource(R.drawable.common_btn_orange_modify_bg);
            choicePackageButton.setText("更改");
            choiceOptionalPackageLayout.setVisibility(View.VISIBLE);
            commitButton.setEnabled(true);
            // Colors are 0xAARRGGBB: near-white text when commit is enabled, grey 0xffa2a2a2 when
            // it is disabled.
            commitButton.setTextColor(0xfffcfcfc);
        } else {
            choicePackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choicePackageButton.setText("订购");
            commitButton.setEnabled(false);
            commitButton.setTextColor(0xffa2a2a2);
        }
    }

    /**
     * Rebuilds the add-on list from a ';'-separated string of "x&y" entries. Both the list and the
     * container rows are cleared first, so nothing from an earlier choice survives. For
     * "1&A;2&B;junk", "1&A" and "2&B" become OptionalPackageInfoDomain objects with rows labelled
     * A and B, and "junk" (one field) is skipped. Null or empty input leaves the list empty and
     * the button at "订购".
     */
    private void setOptionalPackages(String sOptionalPackages) {
        optionalPackageContainer.removeAllViews();
        optionalPackages.clear();
        if (sOptionalPackages == null) {
            choiceOptionalPackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choiceOptionalPackageButton.setText("订购");
            return;
        }
        if (sOptionalPackages.isEmpty()) {
            choiceOptionalPackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choiceOptionalPackageButton.setText("订购");
            return;
        }
        // This local array shadows the field of the same name, which is why the loop adds to
        // this.optionalPackages explicitly.
        String[] optionalPackages = null;
        try {
            optionalPackages = sOptionalPackages.split(";");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        if (optionalPackages == null) {
            choiceOptionalPackageButton.setBackgroundResource(R.drawable.common_btn_green_commit_bg);
            choiceOptionalPackageButton.setText("订购");
            return;
        }
        for (int i = 0; i < optionalPackages.length; ++i) {
            String[] optionalPackge = null;
            try {
                optionalPackge = optionalPackages[i].split("&");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
            if (optionalPackge == null) {
                continue;
            }
            if (optionalPackge.length != 2) {
                continue;
            }
            this.optionalPackages.add(new OptionalPackageInfoDomain(optionalPackge[1], optionalPackge[0]));
            View item = inflater.inflate(R.layout.view_open_card_handler_package_item, null);
            ((TextView) item.findViewById(R.id.tv_open_card_handler_package_item_package_name)).setText(optionalPackge[1]);
            optionalPackageContainer.addView(item);
        }
        // Reached for any non-empty string, even if every entry was skipped, so the button can
        // read "更改" while the list is empty.
        choiceOptionalPackageButton.setBackgroundResource(R.drawable.common_btn_orange_modify_bg);
        choiceOptionalPackageButton.setText("更改");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing, and the current choices stay as they are.
        if (resultCode != RESULT_OK){
            return;
        }

        // These request codes match the ones passed to startActivityForResult in onClick: 65559
        // for the main package, 65560 for add-ons.
        switch (requestCode) {
            // 主要套餐
            case 65559:
                // 获取选择的套餐
                String sPackages = data.getStringExtra("info");
                setPackageChoice(sPackages);
                break;

            // 可选包
            case 65560:
                // 获取选择的可选包
                String sOptionalPackages = data.getStringExtra("info");
                setOptionalPackages(sOptionalPackages);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops queued handler messages so that a pending result is not processed while the
        // activity is leaving.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // 选择套餐
            case R.id.btn_open_uninit_card_handler_package_choice_package:
                // The current package id is passed as mealID so the picker can mark the existing
                // choice; it is absent on the first pick.
                intent = new Intent(HandlerPackageActivity.this, OpenCardHandlerPackageWebActivity.class);
                intent.putExtra("titleContent", "选择套餐");
                if (packageInfo != null) {
                    intent.putExtra("mealID", packageInfo.getPackageId());
                }
                intent.putExtra("url", mealUrl);
                intent.putExtra("detailTitleContent", "套餐详情");
                startActivityForResult(intent, 65559);
                break;

            // 选择可选包
            case R.id.btn_open_uninit_card_handler_package_choice_optional_package:
                // The add-on picker receives the main package's id and fee type when one is
                // chosen, plus the ids already picked.
                intent = new Intent(HandlerPackageActivity.this, OpenCardHandlerPackageWebActivity.class);
                intent.putExtra("titleContent", "选择可选包");
                intent.putExtra("detailTitleContent", "可选包详情");
                if (packageInfo != null) {
                    intent.putExtra("mealID", packageInfo.getPackageId());
                    intent.putExtra("feeType", packageInfo.getFeeType());
                }

                // 已选可选包
                if (!optionalPackages.isEmpty()) {
                    // Joins the ids with commas and deletes the final comma, so ids 11 and 12 give
                    // "11,12". The string is built only when the list is non-empty, so the delete
                    // always has a character to remove.
                    StringBuilder sb = new StringBuilder();
                    for (OptionalPackageInfoDomain domain : optionalPackages) {
                        sb.append(domain.getPackageId()).append(",");
                    }
                    intent.putExtra("packageIds", sb.delete(sb.length() - 1, sb.length()).toString());
                }

                intent.putExtra("url", packageUrl);
                startActivityForResult(intent, 65560);
                break;

            // 确认提交
            case R.id.btn_open_card_handler_package_commit:
                // Without a main package or stored registration info, the click does nothing and
                // shows no message.
                if (packageInfo != null) {
                    RegistrationInfo info = RegistrationStore.getInfo(appContext);
                    if (info != null) {
                        // The main id comes first, then the add-ons: main 5 with add-ons 11 and 12
                        // gives "5,11,12", and with no add-ons just "5". The builder always holds
                        // at least one comma, so trimming the last character never runs on an
                        // empty builder.
                        StringBuilder sb = new StringBuilder();
                        sb.append(packageInfo.getPackageId()).append(",");
                        if (optionalPackages != null) {
                            for (OptionalPackageInfoDomain domain : optionalPackages) {
                                sb.append(domain.getPackageId()).append(",");
                            }
                        }

                        String packageIds = sb.delete(sb.length() - 1, sb.length()).toString();
                        progressDialog = DialogUtils.createProgressDialog(HandlerPackageActivity.this, null, "正在为您提交，请稍后...", false);
                        progressDialog.show();

                        // The same ts feeds generateToken and is sent as the timestamp string, so
                        // both must come from this single read.
                        long ts = System.currentTimeMillis();
                        String sign = info.generateToken(ts);
                        SubmitPackageTask task = new SubmitPackageTask(sign, packageIds, phoneNum, randomKey, "" + ts);
                        task.execute();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Holds the order parameters captured at click time. doInBackground makes only the HttpApi
     * call, and onPostExecute turns the HttpBase into UI work on the main thread.
     */
    private class SubmitPackageTask extends BaseAsyncTask<Void, Void, HttpBase> {

        private String sign, packageIds, phoneNum, randomKey, timestamp;

        public SubmitPackageTask(String sign, String packageIds, String phoneNum, String randomKey, String timestamp) {
            this.sign = sign;
            this.packageIds = packageIds;
            this.phoneNum = phoneNum;
            this.randomKey = randomKey;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpBase doInBackground(Void... params) {
            return HttpApi.submitOrder(sign, packageIds, phoneNum, randomKey, timestamp);
        }

        @Override
        protected void onPostExecute(HttpBase result) {
            super.onPostExecute(result);

            // An IllegalArgumentException from dismiss is swallowed, so a dialog whose window is
            // already gone does not break result handling.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            // A null result only closes the progress dialog and shows nothing. Code 200 goes to
            // handler as message 4103. Code 401 starts ReLoginTask and toasts the server message
            // while staying on the page. Any other code goes to handler as 8199 with the result
            // attached.
            if (result != null) {
                if (result.code == 200) {
                    Message msg = handler.obtainMessage();
                    msg.what = 4103;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } else if (result.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, result.msg, Toast.LENGTH_LONG).show();
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 8199;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }
        }

    }

    /**
     * Created during construction on the main thread, so its messages are handled there and its
     * cases may touch views and dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8199:
                    // Shows the server's message; an empty one falls back to a generic failure
                    // text.
                    HttpBase errBase = (HttpBase) msg.obj;
                    String err = errBase.getMsg();
                    if (TextUtils.isEmpty(err)) {
                        err = "提交失败，请稍后再试！";
                    }

                    // The only button finishes the activity and touching outside is disabled, so
                    // once the error is acknowledged this screen always ends.
                    Dialog dialog = DialogUtils.createStatusDialog(HandlerPackageActivity.this, 1, err, "确定", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null);
                    dialog.setCanceledOnTouchOutside(false);
                    try {
                        dialog.show();

                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        // The width is four fifths of the screen, with the division done first:
                        // 1080 gives 1080/5*4 = 864 px. It is set after show(), and any exception
                        // from showing or resizing is printed instead of propagated.
                        params.width = (DisplayUtils.screenWidth / 5) * 4;
                        dialog.getWindow().setAttributes(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 4103:
                    // The 4000 ms toast uses the application context, so it stays visible after
                    // finish() closes the screen.
                    SuperToastFactory.create(appContext, "您的开卡请求已受理，请耐心等待业务消息通知！", SuperToast.ToastStyle.SUCCESS, 4000).show();
                    finish();
                    break;

                case 8455:
                    SuperToastFactory.create(appContext, "请求失败，请稍后再试！", SuperToast.ToastStyle.ERROR, 6500).show();
                    break;

                default:
                    break;
            }
        }

    };

}
