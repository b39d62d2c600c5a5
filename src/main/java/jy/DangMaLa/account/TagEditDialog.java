/*
 * Shows a focusable, full-width popup list of tag names read from config.json in the assets, and
 * reports the tapped tag to a listener. The constructor parses the whole file with Gson into Tags,
 * picks the age or the scene list by type, and fills the ListView with the names in list order.
 * Because of that order, a row position is also an index into mTagList. A tap passes the type, id
 * and name on, then closes the popup.
 */
package jy.DangMaLa.account;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.find.AgeTag;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.utils.Utils;

/**
 * 标签下拉选择：type 233 为年龄标签，234 为场景标签（assets/config.json 的 agetags / scenetags）
 */
public class TagEditDialog extends PopupWindow implements AdapterView.OnItemClickListener {
    private static final int TYPE_AGE = 233;

    private final int mType;
    private final OnTagSelectedListener mListener;
    private final List<AgeTag> mTagList;

    public TagEditDialog(Activity activity, int type, OnTagSelectedListener listener) {
        super(activity.getLayoutInflater().inflate(R.layout.tag_select_dialog, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mType = type;
        mListener = listener;
        Tags tags = new Gson().fromJson(Utils.readFromAssets(activity, "config.json"), Tags.class);
        // Only 233 picks agetags; any other type, 234 included, picks scenetags.
        mTagList = type == TYPE_AGE ? tags.agetags : tags.scenetags;

        List<String> names = new ArrayList<>();
        for (AgeTag tag : mTagList) {
            names.add(tag.name);
        }
        ListView listView = (ListView) getContentView().findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.tag_select_layout, R.id.tag_text, names));
        listView.setOnItemClickListener(this);
        // The background drawable is set together with outside touch so that a tap outside the
        // list closes the popup.
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AgeTag tag = mTagList.get(position);
        // The listener runs before dismiss and gets the type this popup was built with, so one
        // listener can serve both kinds of tag.
        mListener.onTagSelected(mType, tag.id, tag.name);
        dismiss();
    }

    private static class Tags {
        List<AgeTag> agetags;
        List<AgeTag> scenetags;
    }
}
