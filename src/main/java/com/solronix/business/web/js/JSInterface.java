/*
 * Connects an embedded web page to the native screens. Page script calls the @JavascriptInterface
 * methods, and each one does one of two things. It returns a value held in a field, the
 * AppVersionStore DAO or the stored registration. Or it wraps the request in a Handler Message
 * with a numeric what code for the owning screen to act on. Native code fills the page-readable
 * fields through the unannotated setters before the page reads them, and only annotated methods
 * are reachable from script on API 17 and later. WebView runs these callbacks on a background
 * thread, so posting to mHandler is what moves the work onto the handler's thread.
 */
package com.solronix.business.web.js;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solronix.business.YMengApp;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.User;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.api.HttpHelper;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.tools.registration.TokenCrypto;
import com.solronix.business.ui.activity.ResetPasswordActivity;

/** js与h5交互类 */
public class JSInterface {

    public static final String JSSTR = "Android";
    // 全局上下文
    private static Context ctx = null;
    /**
     * Target of every forwarded page request; the methods that check it for null drop the request
     * when there is no handler.
     */
    private Handler mHandler;

    /**
     * DAO behind city names, per-key timestamps and page data, and the saved balance.
     */
    private AppVersionStore mDao;
    /**
     * Set only by getNewTime and written out by setNewTime, so the page must call getNewTime
     * first; until then it holds 0.
     */
    private long newTime;
    private String type;
    private String strData;
    private String opertator;
    private String mealId;
    private String feeType;
    private String packageIds;
    private String startTime;
    private String endTime;
    private String cityCode;
    private String phoneNum;
    /**
     * Registration fetched only in the constructor and possibly null; user-related getters then
     * return "" and sendBalance does nothing.
     */
    private RegistrationInfo registrationInfo;

    /**
     * Writes the context into the static field shared by all instances, so the most recently
     * constructed bridge sets it for every one; the registration is read once here and not
     * refreshed later.
     */
    public JSInterface(Context context, Handler mHandler) {
        JSInterface.ctx = context;
        this.mHandler = mHandler;
        mDao = AppVersionStore.getInstance(context);
        registrationInfo = RegistrationStore.getInfo(ctx);
        type = "1";
    }

    /**
     * 设置充值日期
     * 
     * @param startTime
     */
    public void setStartTime(String startTime) {
        Log.d("Detail date", ">>>>>>>>startTime:" + startTime);
        this.startTime = startTime;
    }

    /**
     * 设置充值日期
     * 
     * @param endTime
     */
    public void setEndTime(String endTime) {
        Log.d("Detail date", ">>>>>>>>endTime:" + endTime);
        this.endTime = endTime;
    }

    /**
     * 设置套餐ID
     * 
     * @param packageIds
     */
    public void setPackageIds(String packageIds) {
        this.packageIds = packageIds;
    }

    /**
     * 设置费用类型
     * 
     * @param feeType
     */
    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    /**
     * 运营商
     * 
     * @param opertator
     */
    public void setOpertator(String opertator) {
        this.opertator = opertator;
    }

    /**
     * 设置城市代码
     * 
     * @param cityCode
     */
    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * 查询对应时间的加密token
     * 
     * @param time
     * @return
     */
    public String getTokenByTime(long time) {
        // Not annotated, so only native code can call it; the result joins generateToken(time) and
        // HttpHelper.createAuthToken() with a single "|" between them.
        if (registrationInfo == null) {
            return "";
        }
        return registrationInfo.generateToken(time) + "|" + HttpHelper.createAuthToken();
    }

    /**
     * 通过H5获取token，已作废
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getToken() {
        return "";
    }

    /**
     * token过期，要求重新获取
     */
    
    @JavascriptInterface
    public void resetToken() {
        // Sends the empty message 7777; what happens next is up to the owning screen.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(7777);
        }
    }

    /**
     * 获取城市代码
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getCityCode() {
        // Returns "" rather than null, so the page never receives null from this getter before
        // setCityCode has run.
        if (cityCode == null) {
            return "";
        }
        return cityCode;
    }

    /**
     * 根据cityCode查询城市名称
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getCityName(String value) {
        // Hands back whatever the DAO lookup returns for this code, unchanged.
        return mDao.queryCityName(value);
    }

    /**
     * 版本即将过期提示
     */
    
    @JavascriptInterface
    public void versionExpired(String model) {
        // Parses the page's JSON as HttpBase and broadcasts its model under the alarm action; if
        // parsing or sending throws, the exception is printed and no broadcast goes out.
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.broadcast.alarm");
        try {
            intent.putExtra("model", GsonProvider.getInstance().getGson().fromJson(model, HttpBase.class).getModel());
            ctx.sendBroadcast(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询类型
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getQryType() {
        return type;
    }

    /**
     * 设置类型
     * 
     */
    
    @JavascriptInterface
    public void setQryType(String type) {
        this.type = type;
    }

    /**
     * 发送余额
     * 
     */
    
    @JavascriptInterface
    public void sendBalance(String balance) {
        if (registrationInfo == null) {
            return;
        }
        // Saves the balance against the current user id with the current clock time, then notifies
        // the owner with what = 1.
        User user = new User();
        user.setUserId(registrationInfo.getUserId());
        user.setRemainFee(balance);
        user.setUpdateTime(System.currentTimeMillis());
        mDao.saveUser(user);
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 获取余额
     */
    
    @JavascriptInterface
    public void sendBalance() {
        if (registrationInfo == null) {
            return;
        }
        User user = new User();
        user.setUserId(registrationInfo.getUserId());
    }

    /**
     * 获取套餐名称
     */
    
    @JavascriptInterface
    public void sendMealName() {
        // Both sendMealName overloads use what = 1, the same code as sendBalance; only the
        // overload that takes an argument puts a name in obj, so the handler can tell these apart
        // only by obj.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 获取套餐名称
     */
    
    @JavascriptInterface
    public void sendMealName(String strMealName) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = strMealName;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 初始化充值主页
     */
    
    @JavascriptInterface
    public void login() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * 获取旧时间戳
     * 
     * @return
     */
    
    @JavascriptInterface
    public long getOldTime(int key) {
        // Returns the timestamp that an earlier setNewTime stored under this key.
        return mDao.queryOldTime(key);
    }

    /**
     * 设置新时间戳
     */
    
    @JavascriptInterface
    public void setNewTime(int key, String data) {
        // Saves the time captured by the last getNewTime, not the current clock; e.g. getNewTime()
        // returning 1000, then setNewTime(3, d) some seconds later, stores 1000 for key 3.
        mDao.saveNewTime(key, newTime, data);
    }

    /**
     * 获取新时间戳
     * 
     * @return
     */
    
    @JavascriptInterface
    public long getNewTime() {
        // Keeps the value in the field so the next setNewTime stores exactly the time the page
        // received.
        newTime = System.currentTimeMillis();
        return newTime;
    }

    /**
     * 读取H5页面数据
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getData(int key) {
        return mDao.queryData(key);
    }

    /**
     * 获取页面开始日期
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getStartTime() {
        // Returns null, not "", until setStartTime has run; getEndTime and getPhoneNum behave the
        // same way.
        return startTime;
    }

    /**
     * 获取费用类型
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getFeeType() {
        if (feeType == null) {
            return "";
        }
        return feeType;
    }

    /**
     * 获取页面结束日期
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getEndTime() {
        return endTime;
    }

    /**
     * Forwards data as what = 2000, the code that goBack sends without an object.
     */
    @JavascriptInterface
    public void toHandingHtml(String data) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = data;
            msg.what = 2000;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 设置mealId
     * 
     * @param mealId
     */
    public void setMealId(String mealId) {
        this.mealId = mealId;
    }

    /**
     * 设置业务数据
     * 
     * @param strData
     */
    public void setBusiness(String strData) {
        this.strData = strData;
        Log.d("Detail date", ">>>>>>>>strData:" + this.strData);
    }

    /**
     * 设置手机号码
     * 
     * @param phoneTumn
     */
    public void setPhoneNum(String phoneTumn) {
        this.phoneNum = phoneTumn;
    }

    /**
     * 获取business
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getBusiness() {
        // A null or empty business string both reach the page as "".
        return TextUtils.isEmpty(strData) ? "" : strData;
    }

    /**
     * 消息提示
     * 
     */
    
    @JavascriptInterface
    public void showMsg(int index, String data) {
        // The index travels in arg1 and the text in obj, both under code 3000.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = data;
            msg.arg1 = index;
            msg.what = 3000;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 传递套餐信息
     * 
     */
    
    @JavascriptInterface
    public void throwMealInfo(String data) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = data;
            msg.what = 4101;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 加密
     * 
     */
    
    @JavascriptInterface
    public String desEncrypt(String data, String key) {
        // Re-reads the registration through the application context on every call instead of using
        // the constructor's copy; without a registration, an empty tmsi goes to
        // TokenCrypto.encrypt together with the page's data and key.
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        String tmsi = "";
        if (info != null) {
            tmsi += info.getTmsi();
        }
        return TokenCrypto.encrypt(ctx, data, tmsi, key);
    }

    /**
     * 返回运营商
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getOperator() {
        if (opertator == null) {
            return "";
        }
        return opertator;
    }

    /**
     * 返回mealId
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getMealId() {
        if (mealId == null) {
            return "";
        }
        return mealId;
    }

    /**
     * 获取套餐信息
     * 
     */
    
    @JavascriptInterface
    public void throwPakageInfo(String data) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = data;
            msg.what = 4102;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 获取packageIds
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getPackageIds() {
        if (packageIds == null) {
            return "";
        }
        return packageIds;
    }

    /**
     * 返回主界面
     * 
     */
    
    @JavascriptInterface
    public void goIndex() {
        Message msg = mHandler.obtainMessage();
        msg.what = 4000;
        mHandler.sendMessage(msg);
    }

    /**
     * 退出按键监听
     * 
     */
    
    @JavascriptInterface
    public void goBack() {
        Message msg = mHandler.obtainMessage();
        msg.what = 2000;
        mHandler.sendMessage(msg);
    }

    /**
     * 修改header
     * 
     */
    
    @JavascriptInterface
    public void setTitle(String title) {
        // Passes the title as obj under code 4113, for the owner to apply to its header.
        Message msg = mHandler.obtainMessage();
        msg.obj = title;
        msg.what = 4113;
        mHandler.sendMessage(msg);
    }

    /**
     * 切换页面
     * 
     */
    
    @JavascriptInterface
    public void goback(String url) {
        // Differs from goBack: this overload carries a url under code 8200.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = url;
            msg.what = 8200;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 前往list详情页面
     * 
     */
    
    @JavascriptInterface
    public void goDetail() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(4105);
        }
    }

    /**
     * 获取userId
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getUserId() {
        if (registrationInfo == null) {
            return "";
        }
        return registrationInfo.getUserId();
    }

    /**
     * 获取用户的号码
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getPhoneNum() {
        return phoneNum;
    }

    /**
     * 开通权限
     */
    
    @JavascriptInterface
    public void outPermission(String url) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = url;
            msg.what = 5000;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 是获取自己的信息
     * 
     */
    
    @JavascriptInterface
    public String getSelfInfo() {
        // Builds a StaffContact from the registration's user id and the UserInfoStore profile for
        // that id, with an empty pnToken, and returns it as Gson JSON; if serialization throws,
        // the page gets "".
        if (registrationInfo == null) {
            return "";
        }
        UserInfoStore store = UserInfoStore.getInstance(ctx, registrationInfo.getUserId());
        String json = "";
        String userId = registrationInfo.getUserId();
        String staffName = store.getStaffName();
        String staffNo = store.getPhoneNumber();
        String pnToken = "";
        String gender = store.getGender();
        String photoUrl = store.getPhotoUrl();
        String departmentName = store.getDepartmentName();
        String departmentId = store.getDepartmentId();
        StaffContact contact = new StaffContact(staffName, userId, staffNo, pnToken, gender, photoUrl, departmentName, departmentId);
        try {
            json = GsonProvider.getInstance().getGson().toJson(contact);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取用户的使用Base64
     * 
     * @return
     */
    
    @JavascriptInterface
    public String getBase64UserId() {
        if (registrationInfo == null) {
            return "";
        }
        // Encodes the user id's bytes in the platform default charset without line breaks; e.g.
        // "1001" becomes "MTAwMQ==".
        return Base64.encodeToString(registrationInfo.getUserId().getBytes(), Base64.NO_WRAP);
    }

    /**
     * 挑选员工接口
     */
    
    @JavascriptInterface
    public void goPickStaff(String json) {
        // This overload sends the JSON under code 6000, while the no-argument goPickStaff sends
        // 9001 with no object.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = json;
            message.what = 6000;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 新增附件
     */
    
    @JavascriptInterface
    public void pickAnnex() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(6001);
        }
    }

    /**
     * 上传所有附件
     * 
     */
    
    @JavascriptInterface
    public void uploadAnnex() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(6002);
        }
    }

    /**
     * 显示附件详情
     * 
     * @param annexId
     */
    
    @JavascriptInterface
    public void showAnnexDetail(String annexId) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = annexId;
            message.what = 6003;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 支付密码错误
     */
    
    @JavascriptInterface
    public void wrongPassword(String annexId) {
        // The argument is ignored and only code 9000 is sent; informationExp and wrongStaffNo
        // ignore theirs in the same way.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(9000);
        }
    }

    /**
     * token信息过期，非法
     */
    
    @JavascriptInterface
    public void informationExp(String annexId) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(9011);
        }
    }

    /**
     * 工号不存在
     */
    
    @JavascriptInterface
    public void wrongStaffNo(String annexId) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(7000);
        }
    }

    /**
     * 扫码
     */
    
    @JavascriptInterface
    public void scanCard() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 8000;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 团队挑选人，带Token的人
     */
    
    @JavascriptInterface
    public void goPickStaff() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 9001;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 选择部门
     */
    
    @JavascriptInterface
    public void getChoicedDepId() {
        // Despite its getter-style name it returns nothing and only sends code 9002.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 9002;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 选择部门
     */
    
    @JavascriptInterface
    public void goPickDepAll() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 9003;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 选择部门
     */
    
    @JavascriptInterface
    public void goPickDep() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 9004;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 把它传到useinfo页面
     * 
     * @param json
     */
    
    @JavascriptInterface
    public void sendData(String json) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 9005;
            message.obj = json;
            mHandler.sendMessage(message);

        }
    }

    /**
     * 日期选择
     * 
     * @param json
     */
    
    @JavascriptInterface
    public void datePick(String json) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = 10001;
            message.obj = json;
            mHandler.sendMessage(message);

        }
    }

    /**
     * 重设余额密码
     */
    
    @JavascriptInterface
    public void setBalancePwd() {
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity; the mode extra is
        // put as a byte, so the receiving screen must read it as a byte.
        Intent intent = new Intent(ctx, ResetPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("mode", (byte) 1);
        ctx.startActivity(intent);
    }
}
