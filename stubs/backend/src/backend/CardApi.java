/*
 * Stand-in for the app's own backend, card business part: customers' numbers with their
 * service passwords, fees and bills, numbers and SIM cards in stock, card replacement, queries,
 * card-opening / real-name / transfer / package orders that move from pending to done, and the plain web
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

/**
 * reset must run before any request, because it loads the seed into the customer map and empties
 * the transaction and order maps that register's handlers use. checkByBusiness stores a
 * transaction id that changeCard uses up once to give the customer a blank stock card. openCard
 * marks the number and card as used, and it, the owner uploads and submitOrder file a pending
 * Order that holds an effect. orderSearch counts pollsLeft down, then runs that effect, or it
 * sends the order back and runs release when an 18-character identity number fails idCheckDigitOk.
 */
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

    static final class Meal {
        String id, name, feeType, desc;
    }

    static final class Seed {
        int pendingPolls;
        List<String> modes = new ArrayList<>(), passportModes = new ArrayList<>(), militaryIdModes = new ArrayList<>();
        String photoMode, picsIsNeededMode;
        List<Meal> meals = new ArrayList<>(), optionalPackages = new ArrayList<>();
        List<Customer> customers = new ArrayList<>();
        List<Stock> stockNumbers = new ArrayList<>(), stockCards = new ArrayList<>();
    }

    /** An order: type 1 formal card, 2 white card, 3 transfer, 4 real-name, 5 packages; state 3 pending, 1 done, 2 sent back. */
    static final class Order {
        String orderNo, type, state = "3", phoneNumber, cardNumber, userName, papersCode, address, agent, reason = "", remark = "";
        int pollsLeft;
        transient Runnable effect, release;
    }

    private Seed seed;
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, String> transactions = new LinkedHashMap<>();   // transactionId -> phone
    final Map<String, Order> orders = new LinkedHashMap<>();   // also shown by GET /test/state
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
        endpoints.put("/eas/c/user/checkPhoneNumberAndCard", new BackendServer.Endpoint(true, true, this::checkSim));
        endpoints.put("/eas/c/user/opencard", new BackendServer.Endpoint(false, true, this::openCard));
        endpoints.put("/eas/c/inforecord/checkPhoneNumberAndPassword", new BackendServer.Endpoint(false, true, this::checkRealName));
        endpoints.put("/eas/c/inforecord/materialUpload", new BackendServer.Endpoint(false, true, this::realNameUpload));
        endpoints.put("/eas/c/user/newMaterialUpload", new BackendServer.Endpoint(false, true, this::transferUpload));
        endpoints.put("/eas/c/user/orderSearch", new BackendServer.Endpoint(false, true, this::orderSearch));
        endpoints.put("/eas/c/user/submitOrder", new BackendServer.Endpoint(false, true, this::submitOrder));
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

    // ---------------------------------------------------------------- card opening, real-name, transfer

    /**
     * The card meant: a formal card (genre 2) is given by the last 4 (or more) digits of the card
     * bound to the number, a white card (1) by its full number.
     */
    private Stock simCard(String phone, String cardNum, String genre) {
        if ("2".equals(genre)) {
            for (Stock s : seed.stockCards)
                if (cardNum.length() >= 4 && s.phone.equals(phone) && s.cardNum.endsWith(cardNum)) return s;
            return null;
        }
        return card(cardNum);
    }

    /** null when the number and card can be opened together: formal a card bound to that number, white a blank card. */
    private JsonObject refuseSim(String phone, String cardNum, String genre) {
        Stock n = number(phone), c = simCard(phone, cardNum, genre);
        if (n == null || n.used || customers.containsKey(phone)) return BackendServer.reply(444, "该号码不可用，请更换号码");
        if (c == null) return BackendServer.reply(444, "2".equals(genre) ? "号码与卡号不匹配" : "该卡不存在");
        if (c.used) return BackendServer.reply(444, "该卡不可用，请更换卡");
        if (!"2".equals(genre) && !c.phone.isEmpty()) return BackendServer.reply(444, "该卡不是白卡");
        return null;
    }

    JsonObject checkSim(BackendServer.Req r) {
        JsonObject no = refuseSim(r.s("phoneNumber"), r.s("cardNumber"), r.s("cardGenre"));
        return no != null ? no : BackendServer.reply(200, "号卡校验通过");
    }

    /** The answer to an upload: the order number and the identity modes and photo rules the agent works under. */
    private JsonObject uploaded(Order o, int code, String msg) {
        JsonObject d = new JsonObject();
        if (o != null) d.addProperty("orderNo", o.orderNo);
        d.add("modes", BackendServer.GSON.toJsonTree(seed.modes));
        d.add("passportModes", BackendServer.GSON.toJsonTree(seed.passportModes));
        d.add("militaryIdModes", BackendServer.GSON.toJsonTree(seed.militaryIdModes));
        d.addProperty("photoMode", seed.photoMode);
        d.addProperty("picsIsNeededMode", seed.picsIsNeededMode);
        JsonObject out = BackendServer.reply(code, msg);
        out.add("data", d);
        return out;
    }

    /** null when the customer's identity and the photos the agent's rules ask for are there. */
    private JsonObject refuseIdentity(BackendServer.Req r, String... photos) {
        if (r.s("userName").isEmpty() || r.s("papersCode").isEmpty() || r.s("userAddress").isEmpty())
            return uploaded(null, 502501, "客户证件信息不完整");
        if ("1".equals(r.s("papersType")) && !r.s("papersCode").matches("[0-9]{17}[0-9Xx]"))
            return uploaded(null, 502501, "身份证号码格式错误");
        String[] need = seed.picsIsNeededMode == null ? new String[0] : seed.picsIsNeededMode.split(",");
        for (int i = 0; i < photos.length && i < need.length; i++)
            if ("2".equals(need[i]) && r.s(photos[i]).isEmpty()) return uploaded(null, 200100, "请上传客户证件照片");
        return null;
    }

    private Order order(String type, BackendServer.Req r, String phone) {
        Order o = new Order();
        o.orderNo = "D" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + String.format("%03d", ++serial);
        o.type = type;
        o.agent = r.session().phone();
        o.phoneNumber = phone;
        o.cardNumber = r.s("cardNumber");
        o.userName = r.s("userName");
        o.papersCode = r.s("papersCode");
        o.address = r.s("userAddress");
        o.pollsLeft = seed.pendingPolls;
        orders.put(o.orderNo, o);
        BackendServer.log("order %s (type %s) for %s by %s: pending", o.orderNo, type, o.phoneNumber, o.agent);
        return o;
    }

    JsonObject openCard(BackendServer.Req r) {
        String genre = r.s("cardGenre");
        JsonObject no = refuseSim(r.s("phoneNumber"), r.s("cardNumber"), genre);
        if (no != null) return uploaded(null, no.get("code").getAsInt(), no.get("msg").getAsString());
        no = refuseIdentity(r, "papersImage", "backImage", "fourthImage");
        if (no != null) return no;
        Stock n = number(r.s("phoneNumber")), c = simCard(r.s("phoneNumber"), r.s("cardNumber"), genre);
        n.used = true;
        c.used = true;
        Order o = order("2".equals(genre) ? "1" : "2", r, r.s("phoneNumber"));
        o.cardNumber = c.cardNum;
        o.release = () -> n.used = c.used = false;
        String meals = r.s("productNames");
        o.effect = () -> {
            Customer k = new Customer();
            k.phone = o.phoneNumber;
            k.cardNum = o.cardNumber;
            k.custName = o.userName;
            k.idNo = o.papersCode;
            k.address = o.address;
            k.servicePwd = o.papersCode.replaceAll("[^0-9]", "").substring(Math.max(0, o.papersCode.replaceAll("[^0-9]", "").length() - 6));
            k.cityCode = "571";
            k.customerTypeName = "个人客户";
            k.brand = "1".equals(o.type) ? "成卡" : "白卡";
            k.serviceStartDate = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            k.custManager = "";
            k.managerPhone = o.agent;
            k.status = "正常";
            k.meal = meals;
            k.mealLeft = "";
            k.dep = n.dep;
            k.phonePar = n.phonePar;
            k.phonePrice = n.phonePrice;
            customers.put(k.phone, k);
        };
        return uploaded(o, 200, "资料上传成功");
    }

    JsonObject checkRealName(BackendServer.Req r) throws Exception {
        if (!customers.containsKey(r.s("phoneNumber"))) return BackendServer.reply(444, "该号码不存在");
        JsonObject no = refuse(r.s("phoneNumber"), r.s("password"));
        return no != null ? no : BackendServer.reply(200, "验证成功");
    }

    /** Real-name registration of a number in service: the customer's identity is replaced once the order is done. */
    JsonObject realNameUpload(BackendServer.Req r) throws Exception {
        return ownerUpload(r, "4", "papersImage", "backImage", "thirdImage");
    }

    /** Transfer of a number to a new owner. */
    JsonObject transferUpload(BackendServer.Req r) throws Exception {
        return ownerUpload(r, "3", "papersImage", "backImage", "fourthImage");
    }

    private JsonObject ownerUpload(BackendServer.Req r, String type, String... photos) throws Exception {
        if (!customers.containsKey(r.s("phoneNumber"))) return uploaded(null, 444, "该号码不存在");
        JsonObject no = refuse(r.s("phoneNumber"), r.s("password"));
        if (no != null) return uploaded(null, no.get("code").getAsInt(), no.get("msg").getAsString());
        no = refuseIdentity(r, photos);
        if (no != null) return no;
        Customer k = customers.get(r.s("phoneNumber"));
        Order o = order(type, r, r.s("phoneNumber"));
        o.cardNumber = k.cardNum;
        o.effect = () -> {
            k.custName = o.userName;
            k.idNo = o.papersCode;
            k.address = o.address;
        };
        return uploaded(o, 200, "资料上传成功");
    }

    /**
     * HandlerPackageActivity's packages for a number in service, as HttpApi.submitOrder fills the
     * request from it: cardNumber = the number, phoneNumber = the package ids (the main package
     * first), orderType = its randomKey. Kept as the agent's order, pending as the others.
     */
    JsonObject submitOrder(BackendServer.Req r) {
        Customer c = customers.get(r.s("cardNumber"));
        if (c == null) return BackendServer.reply(907, "手机号码不存在");
        List<String> names = new ArrayList<>();
        for (String id : r.s("phoneNumber").split(",")) {
            Meal m = null;
            for (Meal x : names.isEmpty() ? seed.meals : seed.optionalPackages) if (x.id.equals(id)) m = x;
            if (m == null) return BackendServer.reply(607, "套餐不存在");
            names.add(m.name);
        }
        Order o = order("5", r, c.phone);
        o.cardNumber = c.cardNum;
        o.effect = () -> c.meal = String.join("+", names);
        return BackendServer.reply(200, "订单已受理");
    }

    /**
     * The order of this type: by number, or without one the agent's latest. A pending order is
     * done after pendingPolls searches; an identity card number whose check digit is wrong sends
     * it back (state 2) to be redone, its number and card free again for the redo.
     */
    JsonObject orderSearch(BackendServer.Req r) {
        Order o = orders.get(r.s("orderNo"));
        if (o == null && r.s("orderNo").isEmpty())
            for (Order x : orders.values()) if (x.type.equals(r.s("type")) && x.agent.equals(r.session().phone())) o = x;
        JsonObject out = BackendServer.reply(200, "成功");
        if (o == null || !o.type.equals(r.s("type"))) return out;
        if ("3".equals(o.state) && o.pollsLeft-- <= 0) {
            if (o.papersCode.length() == 18 && !idCheckDigitOk(o.papersCode)) {
                o.state = "2";
                o.reason = "证件号码校验失败";
                o.remark = "请核对客户证件后重新提交";
                if (o.release != null) o.release.run();
            } else {
                o.state = "1";
                o.reason = "审核通过";
                o.effect.run();
            }
            BackendServer.log("order %s: state %s", o.orderNo, o.state);
        }
        JsonObject d = new JsonObject();
        d.addProperty("orderNo", o.orderNo);
        d.addProperty("orderState", o.state);
        d.addProperty("phoneNumber", o.phoneNumber);
        d.addProperty("cardNumber", o.cardNumber);
        d.addProperty("reason", o.reason);
        d.addProperty("remark", o.remark);
        out.add("data", d);
        return out;
    }

    static boolean idCheckDigitOk(String id) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            if (!Character.isDigit(id.charAt(i))) return false;
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    // ---------------------------------------------------------------- web pages

    static final Map<String, String> PAGES = Map.of(
            "/eas/charge.html", "实时话费", "/eas/billHistory.html", "历史账单", "/eas/mealDetail.html", "已定套餐",
            "/eas/myInfo.html", "用户信息", "/eas/mealReset.html", "套餐余量", "/eas/paymentHistory.html", "缴费历史",
            "/eas/billDetails.html", "详单");

    boolean hasPage(String path) {
        return PAGES.containsKey(path) || path.matches("/eas/verified/[^/]+/help02\\.html")
                || path.equals("/eas/verified/agreement.html") || path.matches("/eas/whiteCard/list_(meal|package)\\.html");
    }

    /**
     * A page that shows the data of the number in ?phone= (with ?start= a month yyyyMM or day
     * yyyyMMdd, ?type= the detail kind). Loaded without them, its action() (which the app calls
     * once the page has loaded) reads them from the app's "Android" bridge and loads them.
     */
    String page(String path, Map<String, String> q) {
        if (path.startsWith("/eas/whiteCard/")) return packagePage(path.contains("meal"));
        if (path.endsWith("agreement.html")) return html("入网服务协议", "<p>客户应如实提供有效身份证件办理入网手续，并妥善保管服务密码。</p>"
                + "<p>号码仅限本人使用，不得转售、出租；违反实名制规定的，运营方有权暂停服务。</p>");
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
        return html(title, "<table>" + b + "</table>");
    }

    /**
     * The white card's package lists: each entry hands the app, through its bridge, what it
     * reads back: main package "id&name&feeType" (throwMealInfo), optional packages
     * "id&name;id&name" (throwPakageInfo). data-info holds that text.
     */
    private String packagePage(boolean mains) {
        StringBuilder b = new StringBuilder();
        for (Meal m : mains ? seed.meals : seed.optionalPackages) {
            String info = mains ? m.id + "&" + m.name + "&" + m.feeType : m.id + "&" + m.name;
            b.append("<li><label><input type=\"").append(mains ? "radio" : "checkbox").append("\" name=\"p\" data-info=\"")
                    .append(info).append("\">").append(m.name).append("</label> <small>").append(m.desc).append("</small></li>");
        }
        String js = mains
                ? "var c=document.querySelector('input:checked'); Android.throwMealInfo(c ? c.dataset.info : '');"
                : "var l=[]; document.querySelectorAll('input:checked').forEach(function(c){l.push(c.dataset.info);}); Android.throwPakageInfo(l.join(';'));";
        return html(mains ? "选择套餐" : "选择可选包", "<ul>" + b + "</ul><button onclick=\"done()\">确定</button>"
                + "<script>function done(){" + js + "} function goback(){ history.back(); }</script>");
    }

    private static String html(String title, String body) {
        return """
                <!DOCTYPE html>
                <html lang="zh-CN"><head><meta charset="UTF-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>%s</title>
                <style>body{font-family:sans-serif;margin:16px;color:#333}td{padding:4px 8px;font-size:14px}</style>
                </head><body>
                <h2>%s</h2>%s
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
                """.formatted(title, title, body);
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
