/*
 * Stand-in for the app's own backend, card business part (issue 7): customers' numbers with their
 * service passwords, fees and bills, numbers and SIM cards in stock, card replacement, queries,
 * card-opening / real-name / transfer orders that move from pending to done, and the plain web
 * pages of the user-information screens (they show the data of the number the app hands them).
 * State comes from the "card" key of seed.json; every answer is computed from it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CardApi {
    static final class Customer {
        String phone, servicePwd, custName, idNo, address, cityCode, customerTypeName, brand, serviceStartDate,
                custManager, managerPhone, cardNum, status, meal, mealLeft, dep, phonePar, phonePrice;
        int remainFee, curMonthFee;
        Map<String, Integer> bills = new LinkedHashMap<>();
        List<Map<String, Object>> payments = new ArrayList<>(), calls = new ArrayList<>();
    }

    static final class Stock {
        String phone, cardNum, dep, phonePar, phonePrice;
        boolean used;
    }

    static final class Seed {
        int pendingPolls;
        List<Customer> customers = new ArrayList<>();
        List<Stock> stockNumbers = new ArrayList<>(), stockCards = new ArrayList<>();
    }

    /** An order: type 1 formal card, 2 white card, 3 transfer, 4 real-name; state 3 pending, 1 done. */
    static final class Order {
        String orderNo, type, state = "3", phoneNumber, cardNumber, userName, papersCode, address, agent, reason = "", remark = "";
        int pollsLeft;
        Runnable effect;
    }

    private Seed seed;
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, String> transactions = new LinkedHashMap<>();   // transactionId -> phone
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int serial;

    void register(Map<String, BackendServer.Endpoint> endpoints) {
        endpoints.put("/eas/c/user/checkPhoneNumberAndPassword", new BackendServer.Endpoint(false, true, this::checkPassword));
        endpoints.put("/eas/c/user/modifyPassword", new BackendServer.Endpoint(false, true, this::modifyPassword));
        endpoints.put("/eas/c/fee/userInfo", new BackendServer.Endpoint(false, true, this::userInfo));
        endpoints.put("/eas/c/fee/firstFee", new BackendServer.Endpoint(false, true, this::firstFee));
        endpoints.put("/eas/c/phone/queryPhone", new BackendServer.Endpoint(false, true, this::queryPhone));
        endpoints.put("/eas/c/phone/queryCard", new BackendServer.Endpoint(false, true, this::queryCard));
        endpoints.put("/eas/c/user/checkPhoneNumberAndPasswordByBusiness", new BackendServer.Endpoint(true, true, this::checkByBusiness));
        endpoints.put("/eas/c/user/changeCardInfo", new BackendServer.Endpoint(false, true, this::changeCard));
    }

    void reset(Path seedPath) throws IOException {
        JsonObject all = BackendServer.parseObject(Files.readString(seedPath, StandardCharsets.UTF_8));
        seed = all != null && all.has("card") ? BackendServer.GSON.fromJson(all.get("card"), Seed.class) : new Seed();
        customers.clear();
        transactions.clear();
        orders.clear();
        for (Customer c : seed.customers) customers.put(c.phone, c);
    }

    // ---------------------------------------------------------------- service password

    /** The digest the app sends for a service password: md5(password + "ytcrm"), lower-case hex. */
    static String pwdDigest(String clear) throws Exception {
        byte[] h = MessageDigest.getInstance("MD5").digest((clear + "ytcrm").getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : h) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** null when phone and digest match a customer, else the refusal (907 unknown number, 614 wrong password). */
    private JsonObject refuse(String phone, String digest) throws Exception {
        Customer c = customers.get(phone);
        if (c == null) return BackendServer.reply(907, "手机号码不存在");
        if (!pwdDigest(c.servicePwd).equalsIgnoreCase(digest)) return BackendServer.reply(614, "服务密码错误");
        return null;
    }

    JsonObject checkPassword(BackendServer.Req r) throws Exception {
        JsonObject no = refuse(r.s("phoneNumber"), r.s("password"));
        return no != null ? no : BackendServer.reply(200, "验证成功");
    }

    JsonObject modifyPassword(BackendServer.Req r) {
        Customer c = customers.get(r.s("phoneNumber"));
        if (c == null) return BackendServer.reply(907, "手机号码不存在");
        if (!c.servicePwd.equals(r.s("oldPassword"))) return BackendServer.reply(614, "原服务密码错误");
        String pwd = r.s("newPassword");
        if (!pwd.equals(r.s("confirmPassword"))) return BackendServer.reply(607, "两次输入的新密码不一致");
        if (!pwd.matches("[0-9]{6}")) return BackendServer.reply(607, "服务密码须为6位数字");
        c.servicePwd = pwd;
        BackendServer.log("service password of %s changed by %s", c.phone, r.session().phone());
        return BackendServer.reply(200, "服务密码修改成功");
    }

    // ---------------------------------------------------------------- user information

    JsonObject userInfo(BackendServer.Req r) {
        Customer c = customers.get(r.s("operator"));
        if (c == null) return BackendServer.reply(907, "手机号码不存在");
        JsonObject d = new JsonObject();
        d.addProperty("custName", c.custName);
        d.addProperty("cityCode", c.cityCode);
        d.addProperty("custServiceGrade", "A");
        d.addProperty("customerType", "1");
        d.addProperty("customerTypeName", c.customerTypeName);
        d.addProperty("serviceStartDate", c.serviceStartDate);
        d.addProperty("custManager", c.custManager);
        d.addProperty("managerPhone", c.managerPhone);
        d.addProperty("hcustKindName", "普通");
        d.addProperty("hcustPropsName", "个人");
        d.addProperty("brandIndName", c.brand);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", d);
        return o;
    }

    JsonObject firstFee(BackendServer.Req r) {
        Customer c = customers.get(r.s("operator"));
        if (c == null) return BackendServer.reply(907, "手机号码不存在");
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("curMonthFee", String.valueOf(c.curMonthFee));
        o.addProperty("remainFee", String.valueOf(c.remainFee));
        return o;
    }

    // ---------------------------------------------------------------- number / card query

    JsonObject queryPhone(BackendServer.Req r) {
        String phone = r.s("phone_num");
        Customer c = customers.get(phone);
        if (c != null) return found(c.cardNum, "已使用", c.phone, c.status, c.custName, c.dep, c.phonePar, c.phonePrice);
        for (Stock s : seed.stockNumbers)
            if (s.phone.equals(phone)) return found(cardOf(phone), "--", phone, s.used ? "已预占" : "可售", "库存", s.dep, s.phonePar, s.phonePrice);
        return BackendServer.reply(6070, "号码不存在");
    }

    JsonObject queryCard(BackendServer.Req r) {
        String card = r.s("card_num");
        for (Customer c : customers.values())
            if (card.equals(c.cardNum)) return found(c.cardNum, "已激活", c.phone, c.status, c.custName, c.dep, c.phonePar, c.phonePrice);
        for (Stock s : seed.stockCards) {
            if (!s.cardNum.equals(card)) continue;
            Stock n = number(s.phone);
            return found(card, s.used ? "已使用" : s.phone.isEmpty() ? "白卡" : "成卡",
                    s.phone.isEmpty() ? null : s.phone, s.phone.isEmpty() ? null : "可售", "库存", s.dep,
                    n == null ? null : n.phonePar, n == null ? null : n.phonePrice);
        }
        return BackendServer.reply(6070, "卡号不存在");
    }

    private static JsonObject found(String card, String cardStatus, String phone, String phoneStatus, String belong,
                                    String dep, String par, String price) {
        JsonObject d = new JsonObject();
        d.addProperty("card_num", card);
        d.addProperty("card_status", cardStatus);
        d.addProperty("phone_num", phone);
        d.addProperty("phone_status", phoneStatus);
        d.addProperty("belong_to", belong);
        d.addProperty("dep", dep);
        d.addProperty("phonePar", par);
        d.addProperty("phonePrice", price);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", d);
        return o;
    }

    private String cardOf(String phone) {
        for (Stock s : seed.stockCards) if (s.phone.equals(phone)) return s.cardNum;
        return null;
    }

    private Stock number(String phone) {
        for (Stock s : seed.stockNumbers) if (s.phone.equals(phone)) return s;
        return null;
    }

    private Stock card(String cardNum) {
        for (Stock s : seed.stockCards) if (s.cardNum.equals(cardNum)) return s;
        return null;
    }

    // ---------------------------------------------------------------- card replacement

    /** Phone and service password checked for a business (200 card replacement); gives a transaction id. */
    JsonObject checkByBusiness(BackendServer.Req r) throws Exception {
        JsonObject no = refuse(r.s("phoneNumber"), r.s("password"));
        if (no != null) return no;
        Customer c = customers.get(r.s("phoneNumber"));
        if ("停机".equals(c.status)) return BackendServer.reply(650, "该号码已停机，不能办理此业务");
        String id = "T" + System.currentTimeMillis() + (++serial);
        transactions.put(id, c.phone);
        JsonObject o = BackendServer.reply(200, "验证成功");
        o.addProperty("transactionId", id);
        return o;
    }

    /**
     * MakeUpCardActivity sends its fields in this order: phoneNumber = the new card number,
     * newCardNum = card type code, oldCardNum = reason code (1 make-up, 2 change), oldCardType = the
     * description, pwd = the transaction id of the check.
     */
    JsonObject changeCard(BackendServer.Req r) {
        String phone = transactions.get(r.s("pwd"));
        if (phone == null) return BackendServer.reply(607, "业务验证已失效，请重新验证");
        Stock card = card(r.s("phoneNumber"));
        if (card == null) return BackendServer.reply(6070, "卡号不存在");
        if (card.used || !card.phone.isEmpty()) return BackendServer.reply(651, "该卡不是可用的白卡");
        transactions.remove(r.s("pwd"));
        Customer c = customers.get(phone);
        card.used = true;
        c.cardNum = card.cardNum;
        int charge = "2".equals(r.s("oldCardNum")) ? 0 : 1000;
        c.remainFee -= charge;
        BackendServer.log("card of %s replaced by %s (reason %s)", phone, card.cardNum, r.s("oldCardNum"));
        JsonObject o = BackendServer.reply(200, "补换卡成功");
        o.addProperty("phoneNumber", phone);
        o.addProperty("cardNumber", card.cardNum);
        o.addProperty("charge", String.format("%.2f", charge / 100.0));
        o.addProperty("changeKind", "2".equals(r.s("oldCardNum")) ? "换卡" : "补卡");
        o.addProperty("changeReason", r.s("oldCardType"));
        return o;
    }

    // ---------------------------------------------------------------- web pages

    static final Map<String, String> PAGES = Map.of(
            "/eas/charge.html", "实时话费", "/eas/billHistory.html", "历史账单", "/eas/mealDetail.html", "已定套餐",
            "/eas/myInfo.html", "用户信息", "/eas/mealReset.html", "套餐余量", "/eas/paymentHistory.html", "缴费历史",
            "/eas/billDetails.html", "详单");

    boolean hasPage(String path) {
        return PAGES.containsKey(path) || path.matches("/eas/verified/[^/]+/help02\\.html");
    }

    /**
     * A page that shows the data of the number in ?phone= (with ?start= a month yyyyMM or day
     * yyyyMMdd, ?type= the detail kind). Loaded without them, its action() (which the app calls
     * once the page has loaded) reads them from the app's "Android" bridge and loads them.
     */
    String page(String path, Map<String, String> q) {
        String title = PAGES.getOrDefault(path, "开卡帮助");
        StringBuilder b = new StringBuilder();
        Customer c = customers.get(q.getOrDefault("phone", ""));
        String start = q.getOrDefault("start", "");
        switch (title) {
            case "开卡帮助" -> b.append("<h3>成卡开户</h3><p>输入号码和卡号校验，读取或填写客户证件，拍照后签署协议并提交，等待审核结果。</p>")
                    .append("<h3>白卡开户</h3><p>选择号码和套餐，校验白卡，提交后写卡。</p>")
                    .append("<h3>实名补录与过户</h3><p>校验号码和服务密码后上传客户资料，审核通过即完成。</p>");
            default -> {
                if (c == null) {
                    b.append("<p id=\"empty\">请稍候……</p>");
                } else {
                    b.append(row("手机号码", c.phone));
                    switch (title) {
                        case "实时话费" -> b.append(row("本月话费", yuan(c.curMonthFee))).append(row("账户余额", yuan(c.remainFee)));
                        case "历史账单" -> {
                            String m = start.length() >= 6 ? start.substring(4, 6) : "";
                            Integer amount = c.bills.get(m);
                            b.append(row(m + "月账单", amount == null ? "暂无账单" : yuan(amount)));
                        }
                        case "已定套餐" -> b.append(row("套餐", c.meal)).append(row("品牌", c.brand));
                        case "用户信息" -> b.append(row("客户姓名", c.custName)).append(row("证件号码", mask(c.idNo)))
                                .append(row("入网日期", c.serviceStartDate)).append(row("客户经理", c.custManager + " " + c.managerPhone));
                        case "套餐余量" -> b.append(row("套餐", c.meal)).append(row("余量", c.mealLeft));
                        case "缴费历史" -> {
                            for (Map<String, Object> p : c.payments)
                                if (start.isEmpty() || String.valueOf(p.get("date")).startsWith(start))
                                    b.append(row(String.valueOf(p.get("date")), yuan(((Number) p.get("amount")).intValue()) + " " + p.get("channel")));
                        }
                        case "详单" -> {
                            String type = q.getOrDefault("type", "1");
                            for (Map<String, Object> call : c.calls)
                                if (type.equals(call.get("kind")) && (start.isEmpty() || String.valueOf(call.get("date")).startsWith(start)))
                                    b.append(row(call.get("date") + " " + call.get("time"), call.get("other") + " " + ((Number) call.get("minutes")).intValue() + "分钟"));
                        }
                        default -> {
                        }
                    }
                }
            }
        }
        return """
                <!DOCTYPE html>
                <html lang="zh-CN"><head><meta charset="UTF-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>%s</title>
                <style>body{font-family:sans-serif;margin:16px;color:#333}td{padding:4px 8px;font-size:14px}</style>
                </head><body>
                <h2>%s</h2><table>%s</table>
                <script>
                function action(){
                  if (!window.Android || !Android.getOperator) return;
                  var q = '?phone=' + encodeURIComponent(Android.getOperator())
                        + '&start=' + encodeURIComponent(Android.getStartTime ? (Android.getStartTime() || '') : '')
                        + '&type=' + encodeURIComponent(Android.getQryType ? (Android.getQryType() || '') : '');
                  if (location.search != q) location.replace(location.pathname + q);
                }
                function resetToken(sign, timeStamp, usid){ }
                </script>
                </body></html>
                """.formatted(title, title, b);
    }

    private static String row(String k, String v) {
        return "<tr><td>" + k + "</td><td>" + v + "</td></tr>";
    }

    private static String yuan(int cents) {
        return String.format("%.2f元", cents / 100.0);
    }

    private static String mask(String id) {
        return id.length() < 8 ? id : id.substring(0, 6) + "********" + id.substring(id.length() - 4);
    }
}
