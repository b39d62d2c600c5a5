/*
 * Static helpers shared across screens. They build the API form body from commands, create styled
 * TextViews, convert dp to pixels, hand out view ids for views made in code, decode local images
 * scaled down to a width, and compute day offsets from a date string. They also load avatars
 * through NetworkRequest's ImageLoader and read assets. getParams produces the "data" field that
 * every NetworkRequest.post call in the app sends. setAvatarView depends on NetworkRequest.init
 * having run.
 */
package jy.DangMaLa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jy.DangMaLa.R;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.view.CircleImageView;

public class Utils {

    /**
     * Base for both sized image URLs and avatar URLs.
     */
    private static final String IMAGE_HOST = "http://img.example/";

    /**
     * 把若干命令按顺序放进一个表单字段 data：[{"commond": 名称, "params": {..}}, ..]
     */
    public static Map<String, String> getParams(Command... commands) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Command command : commands) {
            // A LinkedHashMap keeps "commond" before "params" in the JSON output. The key is sent
            // spelled exactly as written.
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("commond", command.name);
            // A null params map is sent as an empty JSON object rather than null. For example,
            // Command("getProTips", {proid: "5"}) becomes
            // data=[{"commond":"getProTips","params":{"proid":"5"}}].
            item.put("params", command.params == null ? new HashMap<String, String>() : command.params);
            list.add(item);
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", gson.toJson(list));
        return params;
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static TextView generateTextView(Context context, int resId, int color, float sp) {
        return generateTextView(context, context.getString(resId), color, sp);
    }

    public static TextView generateTextView(Context context, String text, int color, float sp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return textView;
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 is 27.5 + 0.5, which truncates to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static final AtomicInteger sNextViewId = new AtomicInteger(1);

    /**
     * 代码里新建的控件用的 id，不与布局里的 id 冲突
     */
    public static int generateViewId() {
        // The compare-and-set loop retries when another thread took the same value first, so no id
        // is handed out twice between wraps.
        while (true) {
            int result = sNextViewId.get();
            int newValue = result + 1;
            // Ids stay in 1..0x00FFFFFF; after the top value the counter wraps back to 1.
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * 按宽度缩放显示本地图片
     */
    public static void setPreview(String path, ImageView imageView, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, so no pixel memory is used yet.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable or missing file leaves the ImageView unchanged.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        int sampleSize = 1;
        // The sample size doubles while the halved width still reaches the target. For example,
        // for a 4000px-wide image and width 900, it goes 1, 2, 4 and stops because 4000/8 = 500 <
        // 900; decoding gives about 1000px.
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        // The final exact scale keeps the aspect ratio. For example, a 1000x750 decode at width
        // 900 becomes 900x675, and the height is kept at least 1. A width of 0 or less skips both
        // sampling and scaling.
        if (width > 0 && bitmap.getWidth() != width) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        imageView.setImageBitmap(bitmap);
    }

    public static String getImageUrl(String key, int size) {
        // The key is appended directly to the host, and size becomes the w query value.
        return IMAGE_HOST + key + "?w=" + size;
    }

    /**
     * 距离某天（yyyy-MM-dd）还有多少天，已过去为负数，没有日期时为 999999
     */
    public static int getDayLeft(String date) {
        if (TextUtils.isEmpty(date)) {
            return 999999;
        }
        // The parsed date is midnight of that day in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date day;
        try {
            day = format.parse(date);
        } catch (ParseException e) {
            return 999999;
        }
        Calendar today = Calendar.getInstance();
        // Today is truncated to midnight, so the difference is whole days whatever the current
        // time.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounding instead of truncating absorbs 23- or 25-hour days around daylight-saving
        // changes. Tomorrow gives 1, today 0 and yesterday -1.
        return (int) Math.round((day.getTime() - today.getTimeInMillis()) / 86400000.0);
    }

    public static void setAvatarView(Context context, CircleImageView imageView, int avatar, int userId) {
        // The default is set first so a reused view never shows the previous user's picture while
        // loading.
        imageView.setImageResource(R.drawable.avatar_1);
        if (avatar > 0) {
            // The URL is built from userId, not from avatar, which only decides whether there is a
            // picture to fetch. Error and loading both show the default.
            NetworkRequest.getImageLoader().get(IMAGE_HOST + "avatar/" + userId,
                    ImageLoader.getImageListener(imageView, R.drawable.avatar_1, R.drawable.avatar_1));
        }
    }

    public static String readFromAssets(Context context, String fileName) {
        try {
            // Any read failure, including a missing asset, returns an empty string instead of
            // throwing.
            return new String(readBytes(context.getAssets().open(fileName)), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * 读出流里的全部字节，读完关闭它
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads in 8 KB chunks until read returns -1, so streams of any length are collected
        // whole.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
