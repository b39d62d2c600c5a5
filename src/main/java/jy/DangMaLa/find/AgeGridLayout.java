/*
 * Fills a tag grid with one tappable label per AgeTag and, on a tap, opens SceneListActivity for
 * that tag. setTagList rebuilds the children from scratch and stores each AgeTag in its view's
 * tag. onClick reads the tag back from the view, so no index lookup is needed.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * Grid of age tags. A tap opens the tips filed under that age in SceneListActivity.
 */
public class AgeGridLayout extends TagGridLayout implements View.OnClickListener {

	public AgeGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTagList(ArrayList<AgeTag> tagList) {
		Context context = getContext();
		// Old labels are dropped first, so calling setTagList again replaces the grid instead of
		// appending to it.
		removeAllViews();

		// One 4dp value serves as the margin on every side and as the horizontal padding; the
		// vertical padding is twice that, 8dp.
		int padding = Utils.dp2px(context, 4);
		// A single LayoutParams object is shared by every label, so all of them get the same
		// margins.
		TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(padding, padding, padding, padding);
		for (AgeTag tag : tagList) {
			TextView textView = Utils.generateTextView(context, tag.name,
					getResources().getColor(R.color.main_text_color), 13);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setPadding(padding, padding * 2, padding, padding * 2);
			textView.setBackgroundResource(R.drawable.find_tag_bkg);
			textView.setTag(tag);
			textView.setOnClickListener(this);
			addView(textView, lp);
		}

		requestLayout();
	}

	@Override
	public void onClick(View v) {
		AgeTag tag = (AgeTag) v.getTag();
		Context context = getContext();
		Bundle args = new Bundle();
		// The tag's type, id and name travel as intent extras; the type constant marks the id as
		// an age tag id for SceneListActivity.
		args.putInt(SceneListActivity.TAG_TYPE, SceneListActivity.TYPE_AGE_TAG);
		args.putInt(SceneListActivity.TAG_ID, tag.id);
		args.putString(SceneListActivity.TAG_TITLE, tag.name);
		Intent intent = new Intent(context, SceneListActivity.class);
		intent.putExtras(args);
		context.startActivity(intent);
	}

}
