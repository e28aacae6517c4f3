// Stand-in for the horoscope API (web.juhe.cn:8080/constellation/getAll): works out each sign's fortune from the sign and the date.
package com.melmerix.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * GET or POST /constellation/getAll?consName=白羊座&type=today|tomorrow|week|nextweek|month|year&key=..
 * answers a flat JSON object with resultcode "200" in the shape of the app's models
 * (starts.model.*Stars). The values are drawn from a random source seeded with the sign, the kind
 * of period and the period's first day, so the same sign and period always get the same answer and
 * "tomorrow" today equals "today" tomorrow. Keys are not checked. An unknown sign or type answers
 * resultcode "202" with a reason.
 */
public class HoroscopeHandler implements HttpHandler {
    static final List<String> SIGNS = Arrays.asList("白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座");
    private static final String[] COLORS = {"红色", "橙色", "金色", "绿色", "蓝色", "紫色", "白色", "粉色", "银色", "咖啡色"};
    private static final String[] STONES = {"红玛瑙", "黄水晶", "绿松石", "海蓝宝", "紫水晶", "月光石", "黑曜石", "粉晶"};
    private static final String[] MOOD = {"一切顺遂", "稳中有进", "略有波折", "需要耐心", "好运连连", "平平淡淡"};
    private static final String[] HEALTH = {"作息规律，精力充沛", "注意肠胃，饮食宜清淡", "多做运动，身体轻盈",
            "小心着凉，及时添衣", "睡眠不足，早点休息"};
    private static final String[] LOVE = {"单身者有机会邂逅心仪的人", "与另一半默契十足", "沟通是感情的关键，多倾听",
            "有小摩擦，退一步海阔天空", "适合约会，气氛甜蜜"};
    private static final String[] MONEY = {"正财稳定，偏财少碰", "有意外收入，可适度犒劳自己", "开销较大，记好每一笔账",
            "适合做长期理财规划", "财运平稳，量入为出"};
    private static final String[] WORK = {"效率很高，容易得到认可", "任务繁多，分清轻重缓急", "适合与同事合作推进",
            "灵感不断，可以提出新方案", "按部就班，不宜冒进"};
    private static final String[] JOB = {"面试表现出色，机会较大", "多投简历，耐心等待", "适合充实技能再出发",
            "朋友介绍的机会值得一试", "先想清楚方向再行动"};
    private static final String[] MAGIC = {"随身带一件喜欢的小饰品", "早起喝一杯温水", "整理书桌会带来好心情",
            "向朋友说一声谢谢", "周末去户外走一走"};
    private static final String[] FUTURE = {"下半年运势渐入佳境", "稳扎稳打，厚积薄发", "机遇与挑战并存，把握节奏",
            "贵人相助，前景光明"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String name = query.get("consName");
        String type = query.get("type");
        JSONObject answer;
        if (!exchange.getRequestURI().getPath().endsWith("/constellation/getAll")) {
            answer = error("接口不存在");
        } else if (name == null || !SIGNS.contains(name)) {
            answer = error("错误的星座名称");
        } else if (type == null) {
            answer = error("错误的类型");
        } else {
            answer = fortune(name, type, LocalDate.now());
        }
        StubServer.send(exchange, 200, answer.toJSONString());
    }

    /** The answer for one sign and period type as seen on the day today. */
    static JSONObject fortune(String name, String type, LocalDate today) {
        switch (type) {
            case "today":
                return day(name, today);
            case "tomorrow":
                return day(name, today.plusDays(1));
            case "week":
                return week(name, today.with(DayOfWeek.MONDAY));
            case "nextweek":
                return week(name, today.with(DayOfWeek.MONDAY).plusWeeks(1));
            case "month":
                return month(name, today.withDayOfMonth(1));
            case "year":
                return year(name, today.withDayOfYear(1));
            default:
                return error("错误的类型");
        }
    }

    private static JSONObject day(String name, LocalDate day) {
        SplittableRandom r = random(name, "day", day);
        JSONObject o = base(name);
        o.put("datetime", day.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")));
        o.put("date", Integer.parseInt(day.format(DateTimeFormatter.BASIC_ISO_DATE)));
        o.put("all", percent(r));
        o.put("health", percent(r));
        o.put("love", percent(r));
        o.put("money", percent(r));
        o.put("work", percent(r));
        o.put("number", 1 + r.nextInt(9));
        o.put("color", pick(r, COLORS));
        String friend = pick(r, SIGNS.toArray(new String[0]));
        o.put("QFriend", friend.equals(name) ? SIGNS.get((SIGNS.indexOf(name) + 4) % 12) : friend);
        o.put("summary", "今天" + name + pick(r, MOOD) + "，" + pick(r, WORK) + "。");
        o.put("error_code", 0);
        return o;
    }

    private static JSONObject week(String name, LocalDate monday) {
        SplittableRandom r = random(name, "week", monday);
        JSONObject o = base(name);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        o.put("date", monday.format(f) + "-" + monday.plusDays(6).format(f));
        o.put("weekth", monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
        o.put("health", pick(r, HEALTH));
        o.put("love", pick(r, LOVE));
        o.put("money", pick(r, MONEY));
        o.put("job", pick(r, JOB));
        o.put("work", pick(r, WORK));
        o.put("error_code", 0);
        return o;
    }

    private static JSONObject month(String name, LocalDate first) {
        SplittableRandom r = random(name, "month", first);
        JSONObject o = base(name);
        o.put("date", first.format(DateTimeFormatter.ofPattern("yyyy年M月")));
        o.put("month", first.getMonthValue() + "");
        o.put("all", "本月" + name + pick(r, MOOD) + "。");
        o.put("happyMagic", pick(r, MAGIC));
        o.put("love", pick(r, LOVE));
        o.put("money", pick(r, MONEY));
        o.put("work", pick(r, WORK));
        o.put("health", pick(r, HEALTH));
        o.put("error_code", 0);
        return o;
    }

    private static JSONObject year(String name, LocalDate first) {
        SplittableRandom r = random(name, "year", first);
        JSONObject o = base(name);
        o.put("date", first.getYear() + "年");
        o.put("year", first.getYear());
        o.put("mima", first.getYear() + "年" + name + "的关键词：" + pick(r, MOOD));
        o.put("career", pick(r, WORK));
        o.put("love", pick(r, LOVE));
        o.put("health", pick(r, HEALTH));
        o.put("finance", pick(r, MONEY));
        o.put("work", pick(r, WORK));
        o.put("future", pick(r, FUTURE));
        o.put("luckeyStone", pick(r, STONES));
        o.put("error_code", 0);
        return o;
    }

    private static JSONObject base(String name) {
        JSONObject o = new JSONObject(true);
        o.put("resultcode", "200");
        o.put("name", name);
        return o;
    }

    private static JSONObject error(String reason) {
        JSONObject o = new JSONObject(true);
        o.put("resultcode", "202");
        o.put("reason", reason);
        o.put("error_code", 205902);
        return o;
    }

    private static SplittableRandom random(String name, String kind, LocalDate start) {
        return new SplittableRandom(((long) SIGNS.indexOf(name) * 31 + kind.hashCode()) * 1000003L + start.toEpochDay());
    }

    private static String percent(SplittableRandom r) {
        return (20 + 5 * r.nextInt(17)) + "%";
    }

    private static String pick(SplittableRandom r, String[] values) {
        return values[r.nextInt(values.length)];
    }
}
