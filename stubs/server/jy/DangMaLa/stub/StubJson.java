// Stand-in for the app's backend, which can't be reached here: small helpers of the commands
// (request params, answers, lists, post markup).
package jy.DangMaLa.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubJson {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*src=\"([^\"]+)\"");

    private StubJson() {
    }

    /** The picture URLs in a post's markup. */
    static List<String> pics(String html) {
        List<String> pics = new ArrayList<>();
        Matcher m = IMG_SRC.matcher(html == null ? "" : html);
        while (m.find()) {
            pics.add(m.group(1));
        }
        return pics;
    }

    /** The text of a post without its markup, cut to 60 characters. */
    static String summary(String html) {
        String text = html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 60 ? text.substring(0, 60) + "…" : text;
    }

    static <T> List<T> page(List<T> all, Map<String, String> p, int size) {
        int n = Math.max(1, num(p, size, "pagesize"));
        int from = (Math.max(1, num(p, 1, "page")) - 1) * n;
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + n)));
    }

    static <T> T find(List<T> list, Predicate<T> test) {
        for (T item : list) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    static <T> List<T> filter(List<T> list, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (T item : list) {
            if (test.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    static <T> int nextId(List<T> list, ToIntFunction<T> id) {
        int max = 0;
        for (T item : list) {
            max = Math.max(max, id.applyAsInt(item));
        }
        return max + 1;
    }

    static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (s.trim().matches("\\d+")) {
                ids.add(Integer.parseInt(s.trim()));
            }
        }
        return ids;
    }

    static String join(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        return sb.toString();
    }

    /** The named param, or "". */
    static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    static int num(Map<String, String> p, int fallback, String name) {
        try {
            String v = str(p, name);
            return v.isEmpty() ? fallback : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject ok(Object data) {
        return ok("data", data);
    }

    static JsonObject ok(String key, Object payload) {
        return obj("code", 0, key, payload);
    }

    static JsonObject fail(int code, String msg) {
        return obj("code", code, "msg", msg);
    }
}
