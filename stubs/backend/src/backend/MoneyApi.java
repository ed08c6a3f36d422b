/*
 * Stand-in for the app's own backend (which can't be had): the calls of the operations and data
 * tabs, recharge and payments, agency money and commission, worked from state seeded from the
 * "money" key of seed.json (amounts in fen, the statistics' in yuan):
 *  - operation permissions per account, added to the structure and /ems/c/permisson/list;
 *  - the home banners and their images (PNG drawn here), each linking to a promotion page;
 *  - each agent's own recharge balance (wallet) and each department's pool: allotments move money
 *    from the wallet to a sub-company's pool, own-balance recharges spend the wallet;
 *  - recharge orders by Alipay, WeChat and UnionPay (created unpaid: those payment services are
 *    stand-ins that never pay), carrier recharge cards (each usable once), fast pay by bank card
 *    with an SMS code (shown by GET /test/smsCode like the login codes);
 *  - commission balances and settlement applications;
 *  - the data tab's statistics, computed from seeded figures per department (own department vs
 *    the departments below it) and from the recharges made here;
 *  - the web pages the screens load: plain pages showing the member's records. A page opened
 *    without a userId asks the app's JS bridge (window.Android) for it and reloads with it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

final class MoneyApi {
    private static final String[] STAT_KEYS = {"purchases", "shipments", "occupy", "forsale", "readyCards",
            "activateCards", "cancellations", "activeUsers", "onlineActiveUsers", "activeConsumeUsers", "recharge", "fee", "pay"};

    /** A money movement or order, as the record pages list them. */
    static final class Order {
        String orderId, kind, phone, target, state, detail;
        long amount, time;
    }

    private final BackendServer server;
    private final AtomicLong sequence = new AtomicLong();
    private JsonObject seed = new JsonObject();
    private final Map<String, Long> wallets = new HashMap<>();
    private final Map<String, Long> pools = new HashMap<>();
    private final Map<String, Boolean> usedCards = new HashMap<>();
    private final Map<String, long[]> commissions = new HashMap<>();   // total, monthAdd, yesterdayAdd, settled, outstanding, left
    private final Map<String, Order> orders = new LinkedHashMap<>();

    MoneyApi(BackendServer server) {
        this.server = server;
    }

    void reset(Path seedPath) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seedPath, StandardCharsets.UTF_8)).getAsJsonObject();
        seed = root.has("money") ? root.getAsJsonObject("money") : new JsonObject();
        wallets.clear();
        pools.clear();
        usedCards.clear();
        commissions.clear();
        orders.clear();
        for (var e : obj("wallets").entrySet()) wallets.put(e.getKey(), e.getValue().getAsLong());
        for (var e : obj("departmentBalances").entrySet()) pools.put(e.getKey(), e.getValue().getAsLong());
        for (var e : obj("commissions").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            commissions.put(e.getKey(), new long[]{c.get("total").getAsLong(), c.get("monthAdd").getAsLong(),
                    c.get("yesterdayAdd").getAsLong(), c.get("settled").getAsLong(), c.get("outstanding").getAsLong(),
                    c.get("left").getAsLong()});
        }
    }

    void register(Map<String, BackendServer.Endpoint> endpoints) {
        put(endpoints, "/omc/c/banner/list", false, this::banners);
        put(endpoints, "/ems/c/permisson/list", false, this::permissions);
        put(endpoints, "/ems/c/member/checkPwd", false, this::checkPwd);
        put(endpoints, "/ocs/c/alipay/recharge", false, r -> paymentOrder(r, "alipay"));
        put(endpoints, "/eas/c/pay/weixinpay", false, r -> paymentOrder(r, "wechat"));
        put(endpoints, "/ocs/c/unionpay/recharge", false, r -> paymentOrder(r, "unionpay"));
        put(endpoints, "/ocs/c/19pay/recharge", false, this::cardRecharge);
        put(endpoints, "/ocs/c/pay19/orderGet", false, this::fastPayOrder);
        put(endpoints, "/ocs/c/pay19/pay", false, this::fastPay);
        put(endpoints, "/eas/c/account/balance", false, this::balance);
        put(endpoints, "/eas/c/account/balanceGet", false, this::balance);
        put(endpoints, "/eas/c/account/collectBalance", false, this::collectBalance);
        put(endpoints, "/eas/c/account/collectBalanceGet", false, this::collectBalance);
        put(endpoints, "/eas/c/account/collectBalanceInfo", false, this::collectBalanceInfo);
        put(endpoints, "/eas/c/account/collectBalanceInfoByDepId", false, this::collectBalanceByDep);
        put(endpoints, "/eas/c/account/orderGet", false, this::allotOrder);
        put(endpoints, "/eas/c/account/orderSubmit", false, this::allotSubmit);
        put(endpoints, "/eas/c/recharge/orderGet", false, this::walletOrder);
        put(endpoints, "/eas/c/recharge/recharge", false, this::walletRecharge);
        put(endpoints, "/eas/c/brokerage/showBalance", true, this::showCommission);
        put(endpoints, "/eas/c/brokerage/applyBalance", true, this::applyCommission);
        put(endpoints, "/eas/c/brokerage/brokerageData", false, this::brokerageData);
        put(endpoints, "/eas/c/performance/phoneAndCardStockSummary", false, this::cardStock);
        put(endpoints, "/eas/c/performance/phoneAndCardStatusSummary", false, this::cardState);
        put(endpoints, "/eas/c/statistics/feeAll", false, this::feeAll);
        put(endpoints, "/eas/c/performance/personalDataSummary", false, this::personalData);
    }

    private static void put(Map<String, BackendServer.Endpoint> endpoints, String path, boolean encrypted,
                            BackendServer.Handler handler) {
        endpoints.put(path, new BackendServer.Endpoint(encrypted, true, handler));
    }

    /** The operation permissions of the account, for the structure's permission list. */
    List<BackendServer.Perm> roles(String phone) {
        List<BackendServer.Perm> out = new ArrayList<>();
        JsonArray mine = obj("accountRoles").has(phone) ? obj("accountRoles").getAsJsonArray(phone) : new JsonArray();
        for (JsonElement role : seed.has("roles") ? seed.getAsJsonArray("roles") : new JsonArray()) {
            BackendServer.Perm p = BackendServer.GSON.fromJson(role, BackendServer.Perm.class);
            if (mine.contains(new com.google.gson.JsonPrimitive(p.roleId))) out.add(p);
        }
        return out;
    }

    /** The account's user type, the structure's flag: 1 settles commission on the web page. */
    String userType(String phone) {
        return obj("userTypes").has(phone) ? obj("userTypes").get(phone).getAsString() : "0";
    }

    // ---------------------------------------------------------------- calls

    JsonObject banners(BackendServer.Req r) {
        JsonArray list = new JsonArray();
        JsonArray seeded = seed.has("banners") ? seed.getAsJsonArray("banners") : new JsonArray();
        for (int i = 0; i < seeded.size(); i++) {
            JsonObject b = new JsonObject();
            b.addProperty("name", seeded.get(i).getAsJsonObject().get("name").getAsString());
            b.addProperty("imageUrl", "/banner/" + (i + 1) + ".png");
            b.addProperty("linkAddress", "http://" + server.requestHost + "/omc/promo/" + (i + 1) + ".html");
            list.add(b);
        }
        JsonObject data = new JsonObject();
        data.add("bannerPics", list);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    JsonObject permissions(BackendServer.Req r) {
        BackendServer.Account me = server.account(r.session().phone());
        JsonArray perms = new JsonArray();
        for (BackendServer.Perm p : roles(me.phone)) perms.add(BackendServer.GSON.toJsonTree(p));
        JsonObject data = new JsonObject();
        data.addProperty("sign", r.s("sign"));
        data.addProperty("flag", userType(me.phone));
        data.addProperty("tabs", me.tabs);
        data.addProperty("moreFunctions", me.moreFunctions);
        data.add("permission", perms);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    /** The pay password is the member's login password (MD5 as the app sends it). */
    JsonObject checkPwd(BackendServer.Req r) {
        BackendServer.Account me = server.account(r.session().phone());
        return me.pwdHash.equalsIgnoreCase(r.s("pwd")) ? BackendServer.reply(200, "密码正确")
                : BackendServer.reply(614, "密码错误，请重新输入");
    }

    /** An order paid through an outside payment service; it stays unpaid (the services are stand-ins). */
    JsonObject paymentOrder(BackendServer.Req r, String channel) {
        String number = r.s(channel.equals("wechat") ? "rechargePhone" : "rechNumber");
        long fen = channel.equals("wechat") ? parseLong(r.s("totalFee")) : yuanToFen(r.s("amount"));
        if (!number.matches("1\\d{10}")) return BackendServer.reply(801, "充值号码有误");
        if (fen <= 0) return BackendServer.reply(802, "充值金额有误");
        Order o = order(channel, r.session().phone(), number, fen, "待支付");
        JsonObject out = BackendServer.reply(200, "下单成功");
        String sign = sign(o);
        switch (channel) {
            case "alipay" -> {
                out.addProperty("tn", o.orderId);
                out.addProperty("notifyUrl", "/ocs/notify/alipay");
                out.addProperty("sign", sign);
            }
            case "wechat" -> {
                // Unlike WeChat Pay's app payment, where appid is the app's id registered with
                // WeChat, partnerid is the merchant number, prepayid comes from WeChat's own
                // unified order and sign is computed over these fields, here appid and partnerid
                // are fixed text, prepayid is this server's order id, and sign is the local hash
                // of order id, amount and target from sign(Order).
                out.addProperty("appid", "stand-in");
                out.addProperty("partnerid", "stand-in");
                out.addProperty("prepayid", o.orderId);
                out.addProperty("noncestr", BackendServer.randomText(16));
                out.addProperty("timestamp", String.valueOf(o.time / 1000));
                out.addProperty("package", "Sign=WXPay");
                out.addProperty("sign", sign);
            }
            default -> {
                out.addProperty("MerchantId", "stand-in");
                out.addProperty("MerchOrderId", o.orderId);
                out.addProperty("OrderId", o.orderId);
                out.addProperty("TradeTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.time)));
                out.addProperty("Amount", String.format("%.2f", fen / 100.0));
                out.addProperty("Sign", sign);
                out.addProperty("Version", "2.0.0");
            }
        }
        return out;
    }

    /** A carrier recharge card: type, number and password must match an unused seeded card of this face value. */
    JsonObject cardRecharge(BackendServer.Req r) {
        if (!r.s("rechNumber").matches("1\\d{10}")) return BackendServer.reply(801, "充值号码有误");
        for (JsonElement e : seed.has("rechargeCards") ? seed.getAsJsonArray("rechargeCards") : new JsonArray()) {
            JsonObject card = e.getAsJsonObject();
            if (!card.get("type").getAsString().equals(r.s("cardType")) || !card.get("cardNo").getAsString().equals(r.s("cardnum")))
                continue;
            if (!card.get("password").getAsString().equals(r.s("password"))) return BackendServer.reply(811, "充值卡密码错误");
            if (usedCards.containsKey(r.s("cardnum"))) return BackendServer.reply(812, "该充值卡已被使用");
            if (card.get("amount").getAsLong() != parseLong(r.s("amount")))
                return BackendServer.reply(813, "充值卡面值与充值金额不符");
            usedCards.put(r.s("cardnum"), true);
            order("card", r.session().phone(), r.s("rechNumber"), card.get("amount").getAsLong() * 100, "已充值");
            return BackendServer.reply(200, "充值成功");
        }
        return BackendServer.reply(810, "充值卡卡号不存在");
    }

    /** Fast pay: an order for the bank card, with an SMS code sent to the card's phone. */
    JsonObject fastPayOrder(BackendServer.Req r) {
        long fen = yuanToFen(r.s("order_amt"));
        if (r.s("pc_id").isEmpty()) return BackendServer.reply(10001, "不支持的银行");
        if (!r.s("card_no").matches("\\d{12,19}")) return BackendServer.reply(10002, "银行卡号有误");
        if (!r.s("id_card").matches("\\d{17}[0-9Xx]") || r.s("acct_name").isEmpty())
            return BackendServer.reply(10004, "持卡人信息有误");
        if (!r.s("phone").matches("1\\d{10}") || fen <= 0) return BackendServer.reply(10005, "银行预留手机号码有误");
        Order o = order("fastpay", r.session().phone(), r.s("recharge_num"), fen, "待支付");
        o.detail = r.s("phone");
        String code = String.format("%06d", BackendServer.RANDOM.nextInt(1_000_000));
        server.codes.put(r.s("phone"), new BackendServer.SmsCode(code, 3, System.currentTimeMillis() + BackendServer.CODE_TTL_MS));
        BackendServer.log("SMS code for %s (type 3 = fast pay %s): %s", r.s("phone"), o.orderId, code);
        JsonObject out = BackendServer.reply(200, "下单成功");
        out.addProperty("order_id", o.orderId);
        return out;
    }

    JsonObject fastPay(BackendServer.Req r) {
        Order o = orders.get(r.s("order_id"));
        if (o == null || !o.kind.equals("fastpay") || !o.phone.equals(r.session().phone()))
            return BackendServer.reply(10006, "订单不存在");
        if (!o.state.equals("待支付")) return BackendServer.reply(10007, "订单已支付");
        if (!server.takeCode(o.detail, 3, r.s("verifyCode"))) return BackendServer.reply(608, "验证码错误或已失效");
        o.state = "已充值";
        return BackendServer.reply(200, "支付成功");
    }

    JsonObject balance(BackendServer.Req r) {
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("balance", wallet(r.session().phone()));
        return o;
    }

    /** The pools of the sub-companies (departments directly below the member's) together. */
    JsonObject collectBalance(BackendServer.Req r) {
        long sum = 0;
        for (BackendServer.Dept d : subDepartments(r.session().phone())) sum += pools.getOrDefault(d.departmentId, 0L);
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("collectBalance", sum);
        return o;
    }

    JsonObject collectBalanceInfo(BackendServer.Req r) {
        JsonArray list = new JsonArray();
        for (BackendServer.Dept d : subDepartments(r.session().phone())) {
            JsonObject item = new JsonObject();
            item.addProperty("depId", d.departmentId);
            item.addProperty("depName", d.departmentName);
            item.addProperty("collectBalance", pools.getOrDefault(d.departmentId, 0L));
            list.add(item);
        }
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("collectBalanceInfo", list);
        return o;
    }

    JsonObject collectBalanceByDep(BackendServer.Req r) {
        if (!isSubDepartment(r.session().phone(), r.s("depId"))) return BackendServer.reply(805, "无权查看该公司额度");
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("collectBalance", pools.getOrDefault(r.s("depId"), 0L));
        return o;
    }

    /** Allotment to a sub-company: first an order, then (after the pay password) its submission. */
    JsonObject allotOrder(BackendServer.Req r) {
        String phone = r.session().phone();
        long fen = parseLong(r.s("acount"));
        if (!isSubDepartment(phone, r.s("depId"))) return BackendServer.reply(805, "调拨对象不是下级公司");
        if (fen <= 0) return BackendServer.reply(806, "调拨金额有误");
        if (fen > wallet(phone)) return insufficient(phone);
        Order o = order("allot", phone, r.s("depId"), fen, "待确认");
        JsonObject out = BackendServer.reply(200, "下单成功");
        out.addProperty("orderId", o.orderId);
        out.addProperty("account", fenText(wallet(phone)));
        return out;
    }

    JsonObject allotSubmit(BackendServer.Req r) {
        String phone = r.session().phone();
        Order o = orders.get(r.s("orderId"));
        if (o == null || !o.kind.equals("allot") || !o.phone.equals(phone) || !o.target.equals(r.s("depId"))
                || o.amount != parseLong(r.s("acount"))) return BackendServer.reply(808, "订单不存在");
        if (!o.state.equals("待确认")) return BackendServer.reply(809, "订单已提交");
        if (o.amount > wallet(phone)) return insufficient(phone);
        wallets.put(phone, wallet(phone) - o.amount);
        pools.merge(o.target, o.amount, Long::sum);
        o.state = "已调拨";
        BackendServer.log("allot %s: %d fen from %s to %s", o.orderId, o.amount, phone, o.target);
        return BackendServer.reply(200, "调拨成功");
    }

    /** Recharge paid from the agent's own balance: an order, then (after the pay password) the recharge. */
    JsonObject walletOrder(BackendServer.Req r) {
        String phone = r.session().phone();
        long fen = parseLong(r.s("amount"));
        if (!r.s("rechNumber").matches("1\\d{10}")) return BackendServer.reply(801, "充值号码有误");
        if (fen <= 0) return BackendServer.reply(802, "充值金额有误");
        if (fen > wallet(phone)) return insufficient(phone);
        Order o = order("wallet", phone, r.s("rechNumber"), fen, "待确认");
        JsonObject out = BackendServer.reply(200, "下单成功");
        out.addProperty("orderId", o.orderId);
        out.addProperty("account", fenText(wallet(phone)));
        return out;
    }

    JsonObject walletRecharge(BackendServer.Req r) {
        String phone = r.session().phone();
        Order o = orders.get(r.s("orderId"));
        if (o == null || !o.kind.equals("wallet") || !o.phone.equals(phone) || !o.target.equals(r.s("rechNumber"))
                || o.amount != parseLong(r.s("amount"))) return BackendServer.reply(808, "订单不存在");
        if (!o.state.equals("待确认")) return BackendServer.reply(809, "订单已提交");
        if (o.amount > wallet(phone)) return insufficient(phone);
        wallets.put(phone, wallet(phone) - o.amount);
        o.state = "已充值";
        BackendServer.log("recharge %s: %d fen from %s's balance to %s", o.orderId, o.amount, phone, o.target);
        return BackendServer.reply(200, "充值成功");
    }

    JsonObject showCommission(BackendServer.Req r) {
        long[] c = commission(r.session().phone());
        JsonObject data = new JsonObject();
        data.addProperty("leftFee", String.valueOf(c[5]));
        data.addProperty("outstandingAmount", String.valueOf(c[4]));
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    /** Settles part of the settleable commission: it moves from settleable to outstanding. */
    JsonObject applyCommission(BackendServer.Req r) {
        String phone = r.session().phone();
        long[] c = commission(phone);
        long cash = parseLong(r.s("balanceAmount"));
        if (cash <= 0) return BackendServer.reply(831, "结算金额有误");
        if (cash > c[5]) return BackendServer.reply(832, "结算金额超过可结金额");
        c[5] -= cash;
        c[4] += cash;
        Order o = order("settle", phone, phone, cash, "审核中");
        JsonObject data = new JsonObject();
        data.addProperty("balanceNo", o.orderId);
        JsonObject out = BackendServer.reply(200, "申请成功");
        out.add("data", data);
        return out;
    }

    JsonObject brokerageData(BackendServer.Req r) {
        long[] c = commission(r.session().phone());
        JsonObject data = new JsonObject();
        data.addProperty("brokerageTotal", String.valueOf(c[0]));
        data.addProperty("currentMonthAddBrokerage", String.valueOf(c[1]));
        data.addProperty("yesterdayAddBrokerage", String.valueOf(c[2]));
        data.addProperty("settledAccount", String.valueOf(c[3]));
        data.addProperty("outstandingAmount", String.valueOf(c[4]));
        data.addProperty("leftFee", String.valueOf(c[5]));
        data.addProperty("currentTime", String.valueOf(System.currentTimeMillis()));
        data.addProperty("updateTime", String.valueOf(today()));
        data.addProperty("flag", "0");
        return withData(data, null);
    }

    JsonObject cardStock(BackendServer.Req r) {
        long[] own = stats(own(r)), sub = stats(below(r));
        JsonObject d = times();
        d.addProperty("purchases", String.valueOf(own[0] + sub[0]));
        d.addProperty("shipments", String.valueOf(own[1] + sub[1]));
        d.addProperty("occupyNums", String.valueOf(own[2]));
        d.addProperty("subOccupyNums", String.valueOf(sub[2]));
        d.addProperty("forsaleNums", String.valueOf(own[3]));
        d.addProperty("subForsaleNums", String.valueOf(sub[3]));
        d.addProperty("readyCardNums", String.valueOf(own[4] + sub[4]));
        d.addProperty("activateCardNums", String.valueOf(own[5] + sub[5]));
        d.addProperty("accountCancellationNums", String.valueOf(own[6]));
        d.addProperty("subAccountCancellationNums", String.valueOf(sub[6]));
        return withData(d, "0");
    }

    JsonObject cardState(BackendServer.Req r) {
        long[] own = stats(own(r)), sub = stats(below(r));
        JsonObject d = times();
        d.addProperty("activeUserNums", String.valueOf(own[7]));
        d.addProperty("subActiveUserNums", String.valueOf(sub[7]));
        d.addProperty("onlineActiveUserNums", String.valueOf(own[8]));
        d.addProperty("subOnlineActiveUserNums", String.valueOf(sub[8]));
        d.addProperty("activeConsumeUserNums", String.valueOf(own[9]));
        d.addProperty("subActiveConsumeUserNums", String.valueOf(sub[9]));
        return withData(d, "0");
    }

    JsonObject feeAll(BackendServer.Req r) {
        List<BackendServer.Dept> own = own(r), below = below(r);
        long[] o = stats(own), s = stats(below);
        JsonObject d = new JsonObject();
        d.addProperty("currentTime", System.currentTimeMillis());
        d.addProperty("collectTime", today());
        d.addProperty("selfRecharge", fenText(recharged(r.session().phone())));
        d.addProperty("currentDepRecharge", String.valueOf(o[10]));
        d.addProperty("lowerDepRecharge", String.valueOf(s[10]));
        d.addProperty("currentDepFee", String.valueOf(o[11]));
        d.addProperty("lowerDepFee", String.valueOf(s[11]));
        d.addProperty("currentDepPay", String.valueOf(o[12]));
        d.addProperty("lowerDepPay", String.valueOf(s[12]));
        d.add("currentDepConsume", consume(own));
        d.add("lowerDepConsume", consume(below));
        String month = LocalDate.now().getYear() + String.format("%02d", LocalDate.now().getMonthValue());
        for (String key : new String[]{"rechargeMonth", "depRechargeMonth", "depPayMonth", "currentDepConsumeMonth", "lowerDepConsumeMonth"})
            d.addProperty(key, month);
        return withData(d, "0");
    }

    JsonObject personalData(BackendServer.Req r) {
        String phone = r.session().phone();
        JsonObject d = times();
        d.addProperty("rechargeAmount", fenText(recharged(phone)));
        d.addProperty("cardSaleInfoMonth", LocalDate.now().getYear() + String.format("%02d", LocalDate.now().getMonthValue()));
        JsonArray sales = new JsonArray();
        if (obj("cardSales").has(phone)) {
            for (var e : obj("cardSales").getAsJsonObject(phone).entrySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("parvalue", e.getKey());
                f.addProperty("nums", e.getValue().getAsString());
                sales.add(f);
            }
        }
        d.add("cardSaleInfo", sales);
        return withData(d, null);
    }

    // ---------------------------------------------------------------- web pages and images

    /** Answers the GET of a page or image of this area; false when the path is not one. */
    boolean page(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = BackendServer.query(ex.getRequestURI().getRawQuery());
        if (path.matches("/omc/banner/\\d+\\.png")) {
            int i = Integer.parseInt(path.replaceAll("\\D", "")) - 1;
            JsonArray seeded = seed.has("banners") ? seed.getAsJsonArray("banners") : new JsonArray();
            if (i < 0 || i >= seeded.size()) return false;
            BufferedImage img = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(seeded.get(i).getAsJsonObject().get("color").getAsString()));
            g.fillRect(0, 0, 320, 120);
            g.setColor(Color.WHITE);
            g.fillOval(20, 30, 60, 60);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) {
                png.writeTo(out);
            }
            return true;
        }
        if (path.matches("/omc/promo/\\d+\\.html")) {
            int i = Integer.parseInt(path.replaceAll("\\D", "")) - 1;
            JsonArray seeded = seed.has("banners") ? seed.getAsJsonArray("banners") : new JsonArray();
            if (i < 0 || i >= seeded.size()) return false;
            String name = seeded.get(i).getAsJsonObject().get("name").getAsString();
            BackendServer.send(ex, 200, "text/html; charset=UTF-8", html(name, "<p>" + esc(name) + "：详情请咨询您的客户经理。</p>", ""));
            return true;
        }
        String title = switch (path) {
            case "/eas/index_recharge.html" -> "代充明细";
            case "/eas/index_balance.html" -> "佣金结算";
            case "/eas/index_commission.html" -> "佣金明细";
            case "/eas/index_performance.html" -> "业绩明细";
            case "/eas/index.html" -> "号码管理";
            case "/eas/index_card.html" -> "号卡管理";
            case "/eas/packageList.html" -> "套餐列表";
            case "/eas/handBusiness.html" -> "业务办理";
            default -> null;
        };
        if (title == null) return false;
        String user = q.getOrDefault("userId", "");
        BackendServer.send(ex, 200, "text/html; charset=UTF-8", html(title, user.isEmpty() ? "<p>正在加载…</p>" : body(path, user, q), bridge(path)));
        return true;
    }

    /** The records of the member that the page shows. */
    private String body(String path, String user, Map<String, String> q) {
        StringBuilder b = new StringBuilder();
        BackendServer.Account a = server.account(user);
        if (a == null) return "<p>用户不存在</p>";
        switch (path) {
            case "/eas/index_recharge.html", "/eas/index_balance.html" -> {
                String kind = path.endsWith("balance.html") ? "settle" : null;
                b.append(kind == null ? "<p>代充额度：" + fenText(wallet(user)) + " 元</p>" : commissionTable(user));
                b.append("<table><tr><th>单号</th><th>类型</th><th>对象</th><th>金额(元)</th><th>状态</th><th>时间</th></tr>");
                for (Order o : orders.values()) {
                    if (!o.phone.equals(user) || (kind != null && !o.kind.equals(kind)) || (kind == null && o.kind.equals("settle"))) continue;
                    if (!q.getOrDefault("depId", "").isEmpty() && !q.get("depId").equals(o.target)) continue;
                    if (!q.getOrDefault("month", "").isEmpty() && !month(o.time).equals(q.get("month"))) continue;
                    b.append("<tr><td>").append(o.orderId).append("</td><td>").append(kindName(o.kind)).append("</td><td>")
                            .append(esc(targetName(o))).append("</td><td>").append(fenText(o.amount)).append("</td><td>")
                            .append(o.state).append("</td><td>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(o.time)))
                            .append("</td></tr>");
                }
                b.append("</table>");
            }
            case "/eas/index_commission.html" -> b.append(commissionTable(user));
            case "/eas/packageList.html" -> {
                String type = q.getOrDefault("type", "1");
                b.append("<p>号码：").append(esc(q.getOrDefault("phoneNum", ""))).append("</p><table>");
                for (JsonElement e : seed.has("packages") ? seed.getAsJsonArray("packages") : new JsonArray()) {
                    JsonObject p = e.getAsJsonObject();
                    if (!p.get("type").getAsString().equals(type)) continue;
                    String data = BackendServer.GSON.toJson(p).replace("\"", "&quot;");
                    b.append("<tr><td>").append(esc(p.get("name").getAsString())).append("</td><td>").append(p.get("price").getAsString())
                            .append(" 元/月</td><td><button onclick=\"Android.toHandingHtml('").append(data.replace("'", ""))
                            .append("')\">办理</button></td></tr>");
                }
                b.append("</table>");
            }
            case "/eas/handBusiness.html" -> b.append("<p>号码：").append(esc(q.getOrDefault("phoneNum", ""))).append("</p><p>业务：")
                    .append(esc(q.getOrDefault("business", ""))).append("</p><button onclick=\"Android.showMsg(200,'业务办理成功')\">确认办理</button>");
            default -> {
                BackendServer.Dept dept = server.dept(a.departmentId);
                b.append("<p>").append(esc(dept == null ? "" : dept.departmentName)).append("</p><table>");
                List<BackendServer.Dept> chain = new ArrayList<>();
                if (dept != null) chain.add(dept);
                chain.addAll(descendants(a.departmentId));
                for (BackendServer.Dept d : chain) {
                    long[] s = stats(List.of(d));
                    b.append("<tr><td>").append(esc(d.departmentName)).append("</td><td>进卡 ").append(s[0]).append("</td><td>待售 ")
                            .append(s[3]).append("</td><td>活跃用户 ").append(s[7]).append("</td></tr>");
                }
                b.append("</table>");
                if (!q.getOrDefault("phoneNum", "").isEmpty()) b.append("<p>办理号码：").append(esc(q.get("phoneNum"))).append("</p>");
            }
        }
        return b.toString();
    }

    /** The member's commission figures, as the commission pages show them. */
    private String commissionTable(String user) {
        long[] c = commission(user);
        String[] names = {"累计佣金", "本月新增", "昨日佣金", "已结金额", "待结金额", "可结金额"};
        StringBuilder b = new StringBuilder("<table>");
        for (int i = 0; i < names.length; i++)
            b.append("<tr><td>").append(names[i]).append("</td><td>").append(fenText(c[i])).append(" 元</td></tr>");
        return b.append("</table>").toString();
    }

    /** Script that fills the query from the app's JS bridge, and the functions the app calls. */
    private static String bridge(String path) {
        return """
                <script>
                function action(){}
                function resetToken(sign, timeStamp, usid){}
                (function(){
                  if (location.search.indexOf('userId=') >= 0 || !window.Android) return;
                  var q = 'userId=' + encodeURIComponent(Android.getUserId());
                  try { q += '&type=' + encodeURIComponent(Android.getQryType()); } catch (e) {}
                  try { q += '&phoneNum=' + encodeURIComponent(Android.getPhoneNum() || ''); } catch (e) {}
                  try { q += '&business=' + encodeURIComponent(Android.getBusiness() || ''); } catch (e) {}
                  location.replace(location.pathname + '?' + q);
                })();
                </script>
                """;
    }

    private static String html(String title, String body, String script) {
        return "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;color:#333}table{border-collapse:collapse;width:100%}"
                + "td,th{border-bottom:1px solid #ddd;padding:4px;font-size:13px;text-align:left}</style></head><body>"
                + "<h3>" + esc(title) + "</h3>" + body + script + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject obj(String key) {
        return seed.has(key) ? seed.getAsJsonObject(key) : new JsonObject();
    }

    private Order order(String kind, String phone, String target, long fen, String state) {
        Order o = new Order();
        o.orderId = "M" + (System.currentTimeMillis() / 1000) + String.format("%04d", sequence.incrementAndGet());
        o.kind = kind;
        o.phone = phone;
        o.target = target;
        o.amount = fen;
        o.state = state;
        o.time = System.currentTimeMillis();
        orders.put(o.orderId, o);
        return o;
    }

    private long wallet(String phone) {
        return wallets.getOrDefault(phone, 0L);
    }

    private long[] commission(String phone) {
        return commissions.computeIfAbsent(phone, p -> new long[6]);
    }

    /** 807 with the balance the app shows again. */
    private JsonObject insufficient(String phone) {
        JsonObject o = BackendServer.reply(807, "代充额度不足，请先充值");
        o.addProperty("account", fenText(wallet(phone)));
        return o;
    }

    /** What the member recharged for customers (every channel that was paid). */
    private long recharged(String phone) {
        long sum = 0;
        for (Order o : orders.values())
            if (o.phone.equals(phone) && o.state.equals("已充值")) sum += o.amount;
        return sum;
    }

    private List<BackendServer.Dept> subDepartments(String phone) {
        BackendServer.Account me = server.account(phone);
        List<BackendServer.Dept> out = new ArrayList<>();
        for (BackendServer.Dept d : server.departments()) if (d.parentDepartmentId.equals(me.departmentId)) out.add(d);
        return out;
    }

    private boolean isSubDepartment(String phone, String depId) {
        for (BackendServer.Dept d : subDepartments(phone)) if (d.departmentId.equals(depId)) return true;
        return false;
    }

    private List<BackendServer.Dept> descendants(String depId) {
        List<BackendServer.Dept> out = new ArrayList<>();
        for (BackendServer.Dept d : server.departments()) {
            if (d.parentDepartmentId.equals(depId)) {
                out.add(d);
                out.addAll(descendants(d.departmentId));
            }
        }
        return out;
    }

    private List<BackendServer.Dept> own(BackendServer.Req r) {
        BackendServer.Dept d = server.dept(server.account(r.session().phone()).departmentId);
        return d == null ? List.of() : List.of(d);
    }

    private List<BackendServer.Dept> below(BackendServer.Req r) {
        return descendants(server.account(r.session().phone()).departmentId);
    }

    /** The departments' seeded figures added up, in the order of STAT_KEYS. */
    private long[] stats(List<BackendServer.Dept> depts) {
        long[] sum = new long[STAT_KEYS.length];
        for (BackendServer.Dept d : depts) {
            JsonObject s = obj("departmentStats").getAsJsonObject(d.departmentId);
            if (s == null) continue;
            for (int i = 0; i < STAT_KEYS.length; i++) sum[i] += s.has(STAT_KEYS[i]) ? s.get(STAT_KEYS[i]).getAsLong() : 0;
        }
        return sum;
    }

    /** Consumption per year (newest first) and price over the departments, as ConcernDepConsume lists. */
    private JsonArray consume(List<BackendServer.Dept> depts) {
        Map<String, Map<String, Long>> years = new TreeMap<>(java.util.Comparator.reverseOrder());   // newest year first
        for (BackendServer.Dept d : depts) {
            JsonObject s = obj("departmentStats").getAsJsonObject(d.departmentId);
            if (s == null || !s.has("consume")) continue;
            for (var y : s.getAsJsonObject("consume").entrySet())
                for (var p : y.getValue().getAsJsonObject().entrySet())
                    years.computeIfAbsent(y.getKey(), k -> new LinkedHashMap<>()).merge(p.getKey(), p.getValue().getAsLong(), Long::sum);
        }
        JsonArray out = new JsonArray();
        for (var y : years.entrySet()) {
            JsonArray detail = new JsonArray();
            for (var p : y.getValue().entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("price", p.getKey());
                item.addProperty("consume", String.valueOf(p.getValue()));
                detail.add(item);
            }
            JsonObject year = new JsonObject();
            year.addProperty("years", y.getKey());
            year.add("consumeDetail", detail);
            out.add(year);
        }
        return out;
    }

    private static JsonObject times() {
        JsonObject d = new JsonObject();
        d.addProperty("curTime", String.valueOf(System.currentTimeMillis()));
        d.addProperty("updateTime", String.valueOf(today()));
        return d;
    }

    private static JsonObject withData(JsonObject data, String flag) {
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        if (flag != null) o.addProperty("flag", flag);
        return o;
    }

    /** Midnight today: the figures are as of the end of yesterday. */
    private static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String month(long time) {
        return new SimpleDateFormat("yyyy-MM").format(new Date(time));
    }

    private String targetName(Order o) {
        BackendServer.Dept d = server.dept(o.target);
        return d != null ? d.departmentName : o.target;
    }

    private static String kindName(String kind) {
        return switch (kind) {
            case "alipay" -> "支付宝充值";
            case "wechat" -> "微信充值";
            case "unionpay" -> "银联充值";
            case "card" -> "充值卡充值";
            case "fastpay" -> "快捷支付充值";
            case "wallet" -> "额度充值";
            case "allot" -> "额度调拨";
            case "settle" -> "佣金结算";
            default -> kind;
        };
    }

    private static String sign(Order o) {
        try {
            return BackendServer.hash(o.orderId + o.amount + o.target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static long yuanToFen(String s) {
        try {
            return Math.round(Double.parseDouble(s.trim()) * 100);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String fenText(long fen) {
        return String.format("%.2f", fen / 100.0);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
