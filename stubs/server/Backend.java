// Stand-in for the backend's API logic (part of TheaterServer): every route the app calls, with users,
// codes, catalogue, records and orders kept in memory. Orders stay unpaid until TheaterServer.markPaid.
package server;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class Backend {
    static class Req {
        final String path;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(String path) {
            this.path = path;
        }

        String p(String key) {
            return p.get(key);
        }
    }

    /** The catalogue read from data.json. */
    static class Data {
        List<Live> lives;
        List<Vod> vods;
        List<Nav> navs;
        List<Module> modules;
        List<Gift> gifts;
        List<Pack> packages;
        List<Banner> banners;
        Map<String, String> version;
        Map<String, Boolean> switches;
    }

    static class Live {
        String id, live_name, isrecord, view_pass, isMemberFree;
        int live_status, live_permit, play_count;
        long begin_min; // start, in minutes from the server's start
        JsonElement intro;
    }

    static class Vod {
        String id, video_name, vodText, type, label, duration;
        int plays;
        long create_time;
    }

    static class Nav {
        String id, navName, searchType = "", link = "";
        int type;
        List<Map<String, String>> subTypes = new ArrayList<>();
        List<String> modules = new ArrayList<>();
    }

    static class Module {
        String id, name;
        List<Item> items;
    }

    static class Item {
        String pic, link, title;
        int type;
    }

    static class Gift {
        String id, giftName, giftImg;
        int giveCurrencyValue;
    }

    static class Pack {
        String id, price, validityDate, times;
    }

    static class Banner {
        String imageUrl, key;
        int type;
    }

    /** Its fields are exactly the login data the app saves. */
    static class User {
        String id, mobile = "", user_title = "", user_icon = "", user_icon_id = "", sex = "", birth = "", wx_id = "", qq_id = "", wb_id = "";
    }

    static class Order {
        String no, kind, userId, liveId, giftId, packId;
        long amount, paidAt; // amount in cents
        boolean paid;
    }

    static class Member {
        long end;
        int times;
        String price;
    }

    static class Comment {
        String id, vodId, userId, content;
        long time;
        final Set<String> likes = new HashSet<>();
    }

    static class Watch {
        String id, userId, vodId;
        int watchs;
        long time;
    }

    static class Record {
        String userId, liveId;
        long time;
    }

    static class View {
        String liveId, userId, sourceType, videoType;
        long begin, end;
    }

    private static final String A = "/20/api/mwlive/", S = "/20/service/", P = "/mwh5/api/mwh5/pay/";
    private static final String HOME_NEW = A + "live/get_live_list.do", HOME_HOT = A + "live/get_hot_live_list.do";
    private final TheaterServer srv;
    private final Data d;
    private final long start = System.currentTimeMillis();
    private final Random rnd = new Random();
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Map<String, Long>> appoints = new HashMap<>(); // user -> live -> time made
    private final Map<String, Map<String, Long>> favs = new HashMap<>(); // user -> vod -> time added
    private final List<Comment> comments = new ArrayList<>(); // newest first, like the watches below
    private final List<Watch> watches = new ArrayList<>();
    private final Map<String, View> views = new HashMap<>(); // by group_id
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Member> members = new HashMap<>();
    private final List<Record> consumes = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private String captcha, lastOrder;
    private int seq = 1000;

    Backend(TheaterServer srv, Data d) {
        this.srv = srv;
        this.d = d;
        userRoutes();
        liveRoutes();
        vodRoutes();
        memberRoutes();
    }

    private void userRoutes() {
        on(A + "user/mobile_send_code.do", r -> {
            captcha = code(4, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            System.out.println("[captcha] " + captcha);
            return TheaterServer.png(captcha, 120, 44, true);
        });
        on(A + "user/mobile_send.do", r -> captcha != null && captcha.equalsIgnoreCase(r.p("verifyCode"))
                ? sendSms(r.p("mobile")) : fail("400", "图形验证码错误"));
        on(A + "user/mobile_login.do", r -> {
            if (!smsOk(r.p("mobile"), r.p("sm_code"))) {
                return fail("400", "验证码错误");
            }
            User u = byMobile(r.p("mobile"));
            if (u == null) {
                u = newUser();
                u.mobile = r.p("mobile");
            }
            return ok(u);
        });
        on(A + "user/third_login.do", r -> {
            String id = r.p("third_id"), type = r.p("reg_type");
            if (blank(id) || third(new User(), type) == null) {
                return fail("400", "登录失败");
            }
            User u = find(x -> id.equals(third(x, type)));
            if (u == null) {
                u = newUser();
                setThird(u, type, id);
                u.user_title = nullToEmpty(r.p("user_title"));
                u.user_icon = nullToEmpty(r.p("third_icon"));
            }
            return ok(u);
        });
        on(A + "user/user_unbundle_getCode.do", r -> sendSms(r.p("mobile")));
        on(A + "user/user_unbundle_checkCode.do", r -> smsOk(r.p("mobile"), r.p("sm_code")) ? ok(null) : fail("400", "验证码错误"));
        on(A + "user/bind_mobile.do", r -> {
            User u = users.get(r.p("user_id")), owner = byMobile(r.p("mobile"));
            if (u == null) {
                return fail("400", "用户不存在");
            }
            if (!smsOk(r.p("mobile"), r.p("sm_code"))) {
                return fail("400", "验证码错误");
            }
            if (owner != null && owner != u) {
                return fail("400", "该手机号已绑定其他账号");
            }
            u.mobile = r.p("mobile");
            return ok(u);
        });
        on(A + "user/user_apply_third_bind.do.do", r -> {
            User u = byMobile(r.p("mobile"));
            String id = r.p("third_id"), type = r.p("reg_type");
            if (u == null || blank(id) || third(u, type) == null) {
                return fail("400", "绑定失败");
            }
            User owner = find(x -> id.equals(third(x, type)));
            if (owner != null && owner != u) {
                return fail("400", "该账号已绑定其他用户");
            }
            setThird(u, type, id);
            return m("code", "200", "msg", "绑定成功", "data", u);
        });
        on(A + "user/user_apply_third_unbind.do.do", r -> {
            User u = byMobile(r.p("mobile"));
            if (u == null || blank(r.p("third_id")) || !r.p("third_id").equals(third(u, r.p("reg_type")))) {
                return fail("400", "未绑定该账号");
            }
            setThird(u, r.p("reg_type"), "");
            return m("code", "200", "msg", "解绑成功");
        });
        on(A + "setup/file_upload.do", r -> {
            byte[] file = r.files.get("file_data");
            if (!users.containsKey(r.p("user_id")) || file == null) {
                return fail("400", "上传失败");
            }
            String id = "a" + (++seq);
            uploads.put(id, file);
            return ok(m("show_url", uploadUrl(id), "save_id", id));
        });
        on("/user/modify", r -> {
            User u = users.get(r.p("uid"));
            if (u == null) {
                return m("code", 400, "msg", "用户不存在");
            }
            if (uploads.containsKey(r.p("avatar"))) {
                u.user_icon_id = r.p("avatar");
                u.user_icon = uploadUrl(u.user_icon_id);
            }
            u.user_title = r.p("nick") != null ? r.p("nick") : u.user_title;
            u.sex = r.p("sex") != null ? r.p("sex") : u.sex;
            u.birth = r.p("birth") != null ? r.p("birth") : u.birth;
            return m("code", 200, "msg", "success");
        });
        on(A + "switchconfig/getSWValueByKey.do", r -> d.switches.containsKey(r.p("key"))
                ? ok(m("value", d.switches.get(r.p("key")))) : fail("404", "无此开关"));
        on(A + "appinfo/appconfig.do", r -> ok(d.version));
        on(S + "userSuggestion.action", r -> {
            if (blank(r.p("suggestion"))) {
                return m("resultCode", "02", "resultMsg", "反馈内容不能为空");
            }
            feedback.add(new HashMap<>(r.p));
            return m("resultCode", "01", "resultMsg", "成功");
        });
    }

    private void liveRoutes() {
        on("/config/home", r -> m("code", 200, "msg", "success", "data",
                Arrays.asList(m("api", srv.baseUrl() + HOME_HOT), m("api", srv.baseUrl() + HOME_NEW))));
        on(HOME_NEW, r -> livePage(r, d.lives, (a, b) -> Long.compare(begin(b), begin(a))));
        on(HOME_HOT, r -> livePage(r, d.lives, (a, b) -> viewers(b) - viewers(a)));
        on(A + "live/get_live_make.do", r -> {
            List<Live> made = new ArrayList<>();
            appoints.getOrDefault(nullToEmpty(r.p("user_id")), Collections.<String, Long>emptyMap()).keySet().forEach(id -> made.add(0, live(id)));
            return livePage(r, made, null);
        });
        on(S + "iBacManage.action", r -> m("resultCode", "01", "resultMsg", "成功",
                "params", m("list", page(d.banners, r.p("pageNo"), r.p("pageSize"), 10), "total", d.banners.size())));
        on("/live/get", r -> {
            Live l = live(r.p("liveId"));
            if (l == null) {
                return m("code", 404, "msg", "直播不存在");
            }
            String id = l.id, base = srv.baseUrl();
            return m("code", 200, "msg", "success", "data", m("id", id, "live_name", l.live_name, "live_cover_url", cover("live", id),
                    "share_url", base + "/page/live" + id, "live_status", l.live_status, "live_permit", l.live_permit,
                    "view_pass", l.view_pass, "isMemberFree", l.isMemberFree, "begin_time", begin(l), "notifyBeginTime", String.valueOf(begin(l)),
                    "play_count", viewers(l), "appointCount", appointCount(id), "roomId", 1000 + Long.parseLong(id), "wssUrl", srv.wssUrl(),
                    "play_m3u8_url", base + "/media/live" + id + ".m3u8", "new_play_url", base + "/media/live" + id + "_replay.m3u8",
                    "live_before_url", l.live_status == 0 ? base + "/media/live" + id + "_trailer.mp4" : "",
                    "live_text_imgs", l.intro.toString()));
        });
        on(S + "queryGift.action", r -> m("resultCode", "01", "resultMsg", "成功",
                "params", m("list", page(d.gifts, r.p("pageNo"), r.p("pageSize"), 10), "total", d.gifts.size())));
        on(S + "queryTicket.action", r -> {
            Order o = find(orders.values(), x -> x.paid && x.kind.equals("live") && x.userId.equals(r.p("userID")) && x.liveId.equals(r.p("liveID")));
            return m("resultCode", "01", "resultMsg", "成功", "params", o == null ? null : m("orderNo", o.no, "userID", o.userId, "liveID", o.liveId));
        });
        on(A + "live/live_ismake.do", r -> ok(appoints.getOrDefault(nullToEmpty(r.p("user_id")), Collections.<String, Long>emptyMap()).containsKey(r.p("live_id")) ? "1" : "0"));
        on(A + "live/live_make.do", r -> {
            Live l = live(r.p("live_id"));
            if (!users.containsKey(r.p("user_id")) || l == null) {
                return fail("400", "预约失败");
            }
            Map<String, Long> made = appoints.computeIfAbsent(r.p("user_id"), k -> new LinkedHashMap<>());
            if (made.containsKey(l.id)) {
                return fail("412", "已预约");
            }
            made.put(l.id, System.currentTimeMillis());
            return ok(null);
        });
        on(A + "live/videoview_begin.do", r -> {
            View v = new View();
            v.liveId = r.p("id");
            v.userId = r.p("user_id");
            v.sourceType = r.p("source_type");
            v.videoType = r.p("video_type");
            v.begin = System.currentTimeMillis();
            if (blank(r.p("group_id")) || live(v.liveId) == null) {
                return fail("400", "参数错误");
            }
            views.put(r.p("group_id"), v);
            return ok(null);
        });
        on(A + "live/videoview_end.do", r -> {
            View v = views.get(nullToEmpty(r.p("group_id")));
            if (v == null) {
                return fail("404", "无观看记录");
            }
            v.end = System.currentTimeMillis();
            return ok(null);
        });
        on(A + "live/selectZZSYSearch.do", r -> {
            String q = nullToEmpty(r.p("liveName")).trim().toLowerCase();
            List<Object> found = new ArrayList<>();
            d.lives.stream().filter(l -> l.live_name.toLowerCase().contains(q)).forEach(l -> found.add(
                    m("id", l.id, "type", "1", "name", l.live_name, "file_url", cover("live", l.id), "status", l.live_status)));
            d.vods.stream().filter(v -> v.video_name.toLowerCase().contains(q)).forEach(v -> found.add(
                    m("id", v.id, "type", "2", "name", v.video_name, "file_url", cover("vod", v.id), "status", 0)));
            return paged(page(found, r.p("page_index"), r.p("page_size"), 10), found.size());
        });
        on(A + "live/gift_rank.do", r -> {
            Map<String, Long> sum = new HashMap<>();
            orders.values().stream().filter(o -> o.paid && o.kind.equals("gift") && o.liveId.equals(r.p("live_id")))
                    .forEach(o -> sum.merge(o.userId, o.amount, Long::sum));
            return ok(sum.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).map(e -> {
                User u = users.get(e.getKey());
                return m("imgUrl", u.user_icon, "userName", name(u), "amount", String.valueOf(e.getValue()));
            }).collect(Collectors.toList()));
        });
    }

    private void vodRoutes() {
        on(A + "vodnav/getvodNavs.do", r -> ok(map(d.navs, n -> m("id", n.id, "navName", n.navName, "searchType", n.searchType, "link", n.link, "type", n.type))));
        on(A + "vodnav/vodNavInfoDetail.do", r -> {
            Nav n = find(d.navs, x -> x.id.equals(r.p("id")));
            return blank(r.p("id")) || n != null ? ok(m("subTypes", n == null ? Collections.emptyList() : n.subTypes)) : fail("404", "导航不存在");
        });
        on(A + "vodmodule/vodNavModules.do", r -> {
            Nav n = find(d.navs, x -> x.id.equals(r.p("navId")));
            return n == null ? fail("404", "导航不存在") : ok(map(n.modules, id -> m("id", id, "name", find(d.modules, x -> x.id.equals(id)).name)));
        });
        on(A + "vodmodule/vodModuleItems.do", r -> {
            Module mod = find(d.modules, x -> x.id.equals(r.p("moduleId")));
            return mod == null ? fail("404", "模块不存在") : ok(mod.items);
        });
        on(A + "newvod/selectVodsList.do", r -> {
            List<Vod> l = d.vods.stream().filter(v -> blank(r.p("vodFirType")) || v.type.equals(r.p("vodFirType")))
                    .filter(v -> blank(r.p("vodSedType")) || v.label.equals(r.p("vodSedType"))).collect(Collectors.toList());
            l.sort("2".equals(r.p("sortType")) ? (a, b) -> b.plays - a.plays : (a, b) -> Long.compare(b.create_time, a.create_time));
            return ok(m("list", map(page(l, r.p("page_index"), r.p("page_size"), 15), this::vodItem), "total", l.size()));
        });
        on("/video/get", r -> {
            Vod v = vod(r.p("vid"));
            if (v == null) {
                return fail("404", "视频不存在");
            }
            String base = srv.baseUrl() + "/media/vod" + v.id;
            Watch w = find(watches, x -> x.userId.equals(r.p("uid")) && x.vodId.equals(v.id));
            return ok(m("id", v.id, "vodName", v.video_name, "vodText", v.vodText, "vodCoverUrl", cover("vod", v.id),
                    "playM3u8Url", base + ".m3u8", "video_url720", base + "_720.mp4", "video_url480", base + "_480.mp4",
                    "share_url", srv.baseUrl() + "/page/vod" + v.id, "isFavorite", favs(r.p("uid")).containsKey(v.id) ? 1 : 0,
                    "watchs", w == null ? 0 : w.watchs)); // the user's resume point, in seconds
        });
        on(A + "pc/getVodBySimilar.do", r -> {
            Vod v = vod(r.p("vod_id"));
            return v == null ? fail("404", "视频不存在")
                    : ok(map(d.vods.stream().filter(x -> x != v && x.type.equals(v.type)).collect(Collectors.toList()), this::vodItem));
        });
        on(A + "vodcomment/selectVodCommentList.do", r -> {
            List<Comment> l = comments.stream().filter(c -> c.vodId.equals(r.p("vodId"))).collect(Collectors.toList());
            return ok(m("list", map(page(l, r.p("page_index"), r.p("page_size"), 10), c -> {
                User u = users.get(c.userId);
                return m("id", c.id, "vodId", c.vodId, "name", name(u), "content", c.content, "file_url", u.user_icon,
                        "liked_num", String.valueOf(c.likes.size()), "is_liked", c.likes.contains(r.p("user_id")) ? "1" : "0", "createTime", c.time);
            }), "total", l.size()));
        });
        on(A + "vodcomment/createVodComment.do", r -> {
            if (!users.containsKey(r.p("comment_user_id")) || vod(r.p("vodId")) == null || blank(r.p("content"))) {
                return fail("400", "评论失败");
            }
            Comment c = new Comment();
            c.id = next();
            c.vodId = r.p("vodId");
            c.userId = r.p("comment_user_id");
            c.content = r.p("content");
            c.time = System.currentTimeMillis();
            comments.add(0, c);
            return m("code", "200", "msg", "评论成功");
        });
        on(A + "vodcomment/vodCommentLiked.do", r -> {
            Comment c = find(comments, x -> x.id.equals(r.p("comment_id")));
            if (c == null || !users.containsKey(r.p("user_id"))) {
                return fail("400", "操作失败");
            }
            boolean liked = !c.likes.remove(r.p("user_id"));
            if (liked) {
                c.likes.add(r.p("user_id"));
            }
            return ok(liked ? "1" : "0");
        });
        on("/favorites/list", r -> {
            List<Map.Entry<String, Long>> l = new ArrayList<>(favs(r.p("uid")).entrySet());
            Collections.reverse(l);
            return m("code", 200, "msg", "success", "data", map(page(l, r.p("page"), r.p("rows"), 10), e -> {
                Vod v = vod(e.getKey());
                return m("id", v.id, "vodName", v.video_name, "vodCoverUrl", cover("vod", v.id), "createTime", e.getValue(), "duration", v.duration);
            }));
        });
        on("/favorites/create", r -> {
            if (!users.containsKey(r.p("uid")) || vod(r.p("vid")) == null) {
                return m("code", 400, "msg", "收藏失败", "data", false);
            }
            return m("code", 200, "msg", "success", "data", favs.computeIfAbsent(r.p("uid"), k -> new LinkedHashMap<>())
                    .putIfAbsent(r.p("vid"), System.currentTimeMillis()) == null);
        });
        on("/favorites/destroy", r -> m("code", 200, "msg", "success", "data", favs(r.p("uid")).remove(nullToEmpty(r.p("vid"))) != null));
        on(A + "userwatch/get_watch_his.do", r -> {
            List<Watch> l = watches.stream().filter(w -> w.userId.equals(r.p("user_id"))).collect(Collectors.toList());
            return ok(m("data", map(page(l, r.p("page_index"), r.p("page_size"), 10), w -> {
                Vod v = vod(w.vodId);
                return m("id", w.id, "vodId", v.id, "vodName", v.video_name, "vodCoverUrl", cover("vod", v.id), "watchs", String.valueOf(w.watchs), "duration", v.duration);
            }), "totalCount", l.size()));
        });
        on(A + "userwatch/delete_watch_his.do", r -> {
            List<String> ids = Arrays.asList(nullToEmpty(r.p("ids")).split(","));
            watches.removeIf(w -> w.userId.equals(r.p("user_id")) && ids.contains(w.id));
            return m("code", "200", "msg", "删除成功");
        });
        on(A + "userwatch/create_watch_his.do", r -> {
            Vod v = vod(r.p("vod_id"));
            if (!users.containsKey(r.p("user_id")) || v == null) {
                return fail("400", "参数错误");
            }
            Watch w = find(watches, x -> x.userId.equals(r.p("user_id")) && x.vodId.equals(v.id));
            if (w == null) {
                w = new Watch();
                w.id = next();
                w.userId = r.p("user_id");
                w.vodId = v.id;
            }
            watches.remove(w);
            w.watchs = (int) Double.parseDouble(r.p("watchs"));
            w.time = System.currentTimeMillis();
            watches.add(0, w);
            return ok(null);
        });
    }

    private void memberRoutes() {
        on(A + "member/selectMemberPackages.do", r -> ok(d.packages));
        on(A + "member/selectMemberBenefitsByUserId.do", r -> {
            Member mb = member(r.p("userId"));
            return ok(mb == null ? m("userId", r.p("userId"), "status", "0", "times", "0") : m("id", "m" + r.p("userId"), "userId", r.p("userId"),
                    "effectiveTime", String.valueOf(mb.end), "price", mb.price, "status", "1", "times", String.valueOf(mb.times)));
        });
        on(A + "member/createMemberConsumeRecord.do", r -> {
            Member mb = member(r.p("userId"));
            Live l = live(r.p("liveId"));
            if (l == null || l.live_permit != 2 || !"1".equals(l.isMemberFree)) {
                return fail("400", "该直播不是会员免费场次");
            }
            if (find(consumes, c -> c.userId.equals(r.p("userId")) && c.liveId.equals(l.id)) != null) {
                return ok(null);
            }
            if (mb == null || mb.times <= 0) {
                return fail("403", "非会员或观看次数已用完");
            }
            mb.times--;
            Record c = new Record();
            c.userId = r.p("userId");
            c.liveId = l.id;
            c.time = System.currentTimeMillis();
            consumes.add(0, c);
            return ok(null);
        });
        on(A + "member/selectMemberConsumeRecordByPage.do", r -> {
            List<Record> l = consumes.stream().filter(c -> c.userId.equals(r.p("userId"))).collect(Collectors.toList());
            return paged(map(page(l, r.p("page_index"), r.p("page_size"), 10), c -> m("liveId", c.liveId, "liveName", live(c.liveId).live_name,
                    "liveCoverUrl", cover("live", c.liveId), "createTime", c.time)), l.size());
        });
        on(A + "user/user_live_order.do", r -> orderPage(r, "live", o -> m("file_url", cover("live", o.liveId), "live_name", live(o.liveId).live_name,
                "order_number", o.no, "oper_money", yuan(o.amount), "channel_type", "2", "create_time", time(o.paidAt))));
        on(A + "user/user_gift_order.do", r -> orderPage(r, "gift", o -> m("gift_img", gift(o.giftId).giftImg, "gift_name", gift(o.giftId).giftName,
                "live_name", live(o.liveId).live_name, "order_number", o.no, "oper_money", yuan(o.amount), "channel_type", "2", "create_time", time(o.paidAt))));
        on(A + "member/user_member_order.do", r -> orderPage(r, "member", o -> m("validity_date", pack(o.packId).validityDate,
                "order_number", o.no, "oper_money", yuan(o.amount), "channel_type", "2", "create_time", time(o.paidAt))));
        on(P + "payView.do", r -> {
            Live l = live(r.p("live_id"));
            return l == null || l.live_permit != 2 ? fail("400", "该直播无需购票") : order(r.p("userId"), "live", l.id, null, null, cents(l.view_pass));
        });
        on(P + "payGift.do", r -> {
            Gift g = gift(r.p("giftID"));
            Live l = live(r.p("receiveLiveID"));
            return g == null || g.giveCurrencyValue <= 0 || l == null ? fail("400", "该礼物无需支付") : order(r.p("userId"), "gift", l.id, g.id, null, g.giveCurrencyValue);
        });
        on(P + "payMember.do", r -> {
            Pack k = pack(r.p("package_id"));
            return k == null ? fail("400", "套餐不存在") : order(r.p("userId"), "member", r.p("live_id"), null, k.id, cents(k.price));
        });
        on(P + "liveViewPayResult.do", r -> payResult(r, "live"));
        on(P + "gitfWebPayResult.do", r -> payResult(r, "gift"));
        on(P + "memberPayResult.do", r -> payResult(r, "member"));
        on("/pay/h5", r -> {
            Order o = orders.get(nullToEmpty(r.p("order")));
            if (o == null) {
                return null;
            }
            // what an H5 pay page does: hand the order to the WeChat app
            String to = "weixin://wap/pay?order=" + o.no;
            return html("<meta http-equiv=\"refresh\" content=\"0;url=" + to + "\"><title>支付</title></head><body>"
                    + "<p>订单 " + o.no + "，支付 ¥" + yuan(o.amount) + "，正在打开微信支付…</p><script>location.href='" + to + "';</script>");
        });
    }

    synchronized Object call(Req r) {
        Function<Req, Object> route = routes.get(r.path);
        if (route != null) {
            return route.apply(r);
        }
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.path.startsWith("/upload/")) {
            byte[] b = uploads.get(name.replace(".jpg", ""));
            return b == null ? null : new TheaterServer.Raw("image/jpeg", b);
        }
        if (r.path.startsWith("/img/")) {
            return TheaterServer.png(name.replace(".png", ""), 320, 180, false);
        }
        return r.path.startsWith("/page/") ? html("<title>" + name + "</title></head><body><h1>" + name + "</h1>") : null;
    }

    synchronized String captcha() {
        return captcha;
    }

    synchronized String sms(String mobile) {
        return sms.get(mobile);
    }

    synchronized String lastOrder() {
        return lastOrder;
    }

    synchronized boolean markPaid(String no) {
        Order o = orders.get(no);
        if (o == null) {
            return false;
        }
        if (!o.paid) {
            o.paid = true;
            o.paidAt = System.currentTimeMillis();
            if (o.kind.equals("member")) {
                Pack k = pack(o.packId);
                Member mb = members.computeIfAbsent(o.userId, u -> new Member());
                boolean active = mb.end > o.paidAt;
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(active ? mb.end : o.paidAt);
                c.add(Calendar.MONTH, Integer.parseInt(k.validityDate));
                mb.end = c.getTimeInMillis();
                mb.times = (active ? mb.times : 0) + Integer.parseInt(k.times);
                mb.price = k.price;
            }
        }
        return true;
    }

    private void on(String path, Function<Req, Object> route) {
        routes.put(path, route);
    }

    private Object sendSms(String mobile) {
        if (blank(mobile)) {
            return fail("400", "手机号不能为空");
        }
        sms.put(mobile, code(4, "0123456789"));
        // 4 digits, as the app's code boxes take; where an SMS gateway would deliver it
        System.out.println("[sms] " + mobile + " " + sms.get(mobile));
        return m("code", "200", "msg", "发送成功");
    }

    private boolean smsOk(String mobile, String code) {
        return mobile != null && code != null && code.equals(sms.get(mobile));
    }

    private String code(int n, String chars) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return b.toString();
    }

    private User newUser() {
        User u = new User();
        u.id = next();
        users.put(u.id, u);
        return u;
    }

    private User byMobile(String mobile) {
        return blank(mobile) ? null : find(x -> x.mobile.equals(mobile));
    }

    private User find(Predicate<User> p) {
        return find(users.values(), p);
    }

    private static String third(User u, String type) {
        return "3".equals(type) ? u.wb_id : "4".equals(type) ? u.wx_id : "5".equals(type) ? u.qq_id : null;
    }

    private static void setThird(User u, String type, String id) {
        if ("3".equals(type)) {
            u.wb_id = id;
        } else if ("4".equals(type)) {
            u.wx_id = id;
        } else {
            u.qq_id = id;
        }
    }

    private static String name(User u) {
        return u.user_title.isEmpty() ? u.mobile : u.user_title;
    }

    private String uploadUrl(String id) {
        return srv.baseUrl() + "/upload/" + id + ".jpg";
    }

    private String cover(String kind, String id) {
        return srv.baseUrl() + "/img/" + kind + id + ".png";
    }

    private Live live(String id) {
        return find(d.lives, l -> l.id.equals(id));
    }

    private Vod vod(String id) {
        return find(d.vods, v -> v.id.equals(id));
    }

    private Gift gift(String id) {
        return find(d.gifts, g -> g.id.equals(id));
    }

    private Pack pack(String id) {
        return find(d.packages, k -> k.id.equals(id));
    }

    private Map<String, Long> favs(String user) {
        return favs.getOrDefault(nullToEmpty(user), Collections.<String, Long>emptyMap());
    }

    private Member member(String user) {
        Member mb = members.get(nullToEmpty(user));
        return mb != null && mb.end > System.currentTimeMillis() ? mb : null;
    }

    private long begin(Live l) {
        return start + l.begin_min * 60000;
    }

    private int viewers(Live l) {
        return l.play_count + (int) views.values().stream().filter(v -> l.id.equals(v.liveId)).count();
    }

    private int appointCount(String live) {
        return (int) appoints.values().stream().filter(a -> a.containsKey(live)).count();
    }

    private Object livePage(Req r, List<Live> lives, Comparator<Live> order) {
        List<Live> l = new ArrayList<>(lives);
        if (order != null) {
            l.sort(order);
        }
        return paged(map(page(l, r.p("page_index"), r.p("page_size"), 10), x -> {
            long b = begin(x);
            // one start time under the three names the callers read
            return m("id", x.id, "isrecord", x.isrecord, "live_name", x.live_name, "live_cover_url", cover("live", x.id), "view_pass", x.view_pass,
                    "live_status", x.live_status, "live_permit", x.live_permit, "subscrib_num", appointCount(x.id), "watch_num", viewers(x),
                    "cur_viewers", viewers(x), "begin_time", b, "beginTime", b, "create_time", b);
        }), l.size());
    }

    private Map<String, Object> vodItem(Vod v) {
        return m("id", v.id, "video_name", v.video_name, "cover_img", cover("vod", v.id), "vertical_cover_img", cover("vodv", v.id),
                "duration", v.duration, "create_time", v.create_time);
    }

    private Object order(String user, String kind, String live, String gift, String pack, long amount) {
        if (!users.containsKey(user)) {
            return fail("400", "请先登录");
        }
        Order o = new Order();
        o.no = "T" + System.currentTimeMillis() + (++seq);
        o.kind = kind;
        o.userId = user;
        o.liveId = live;
        o.giftId = gift;
        o.packId = pack;
        o.amount = amount;
        orders.put(o.no, o);
        lastOrder = o.no;
        String url = srv.baseUrl() + "/pay/h5?order=" + o.no;
        return ok(m("orderNo", o.no, "mwebUrl", url, "mweb_url", url));
    }

    private Object payResult(Req r, String kind) {
        Order o = orders.get(nullToEmpty(r.p("orderNum")));
        return ok(o != null && o.paid && o.kind.equals(kind) ? "1" : "0");
    }

    private Object orderPage(Req r, String kind, Function<Order, Object> item) {
        List<Order> l = orders.values().stream().filter(o -> o.paid && o.kind.equals(kind) && o.userId.equals(r.p("user_id")))
                .sorted((a, b) -> Long.compare(b.paidAt, a.paidAt)).collect(Collectors.toList());
        return paged(map(page(l, r.p("page_index"), r.p("page_size"), 10), item), l.size());
    }

    private String next() {
        return String.valueOf(++seq);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return m("code", "200", "msg", "success", "data", data);
    }

    static Map<String, Object> fail(String code, String msg) {
        return m("code", code, "msg", msg);
    }

    private static Map<String, Object> paged(List<?> rows, int total) {
        return ok(m("data_list", rows, "page", m("total", total)));
    }

    private static TheaterServer.Raw html(String body) {
        return new TheaterServer.Raw("text/html;charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The page (1-based) asked for, page size defaulting to def. */
    private static <T> List<T> page(List<T> all, String index, String size, int def) {
        int s = blank(size) ? def : Integer.parseInt(size.trim());
        int from = Math.min(all.size(), ((blank(index) ? 1 : Integer.parseInt(index.trim())) - 1) * s);
        return new ArrayList<>(all.subList(Math.max(0, from), Math.min(all.size(), Math.max(0, from) + s)));
    }

    private static <T> List<Object> map(List<T> l, Function<T, Object> f) {
        return l.stream().map(f).collect(Collectors.toList());
    }

    private static <T> T find(Iterable<T> l, Predicate<T> p) {
        for (T t : l) {
            if (p.test(t)) {
                return t;
            }
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static long cents(String yuan) {
        return Math.round(Double.parseDouble(yuan) * 100);
    }

    private static String yuan(long cents) {
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }
}
