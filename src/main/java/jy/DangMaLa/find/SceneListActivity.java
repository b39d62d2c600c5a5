/*
 * Shows feed lists for one age or scene tag in a two-page ViewPager, titled with the tag name.
 * onCreate reads the tag type, id and title from the launching intent's extras. It builds one
 * argument bundle where the chosen kind gets the id and the other gets -1, and creates both pages
 * from FeedListFragment with that bundle. onResume reports a screen view whose name and custom
 * dimension depend on the tag type.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.home.FeedListFragment;

public class SceneListActivity extends BaseActivity{

	public static final String TAG_ID = "tag_id";
	public static final String TAG_TYPE = "type";
	public static final String TAG_TITLE = "tag_title";
	public static final int TYPE_AGE_TAG = 0x7a;
	public static final int TYPE_SCENE_TAG = 0x7b;
	
	private static final int MAX_TAB_COUNT = 2;
	private Fragment mFeedListFragment;
	private Fragment mProductListFragment;
	private FeedPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	
	private int mAgeId = -1;
	private int mSceneId = -1;
	private String title;
	private int mType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_list);

		// The launching intent must carry extras; TAG_TITLE, TAG_TYPE and TAG_ID are read from
		// them.
		Bundle args = getIntent().getExtras();
		title = args.getString(TAG_TITLE);

		setTitle(title);

		Bundle fragmentArgs = new Bundle();
		mType = args.getInt(TAG_TYPE);
		// Only TYPE_AGE_TAG selects the age branch. Any other type value, including TYPE_SCENE_TAG
		// or a missing one read as 0, is treated as a scene.
		if (mType == TYPE_AGE_TAG) {
			mAgeId = args.getInt(TAG_ID);
			fragmentArgs.putInt("scene_id", -1);
			fragmentArgs.putInt("age_id", mAgeId);
		} else {
			mSceneId = args.getInt(TAG_ID);
			fragmentArgs.putInt("scene_id", mSceneId);
			fragmentArgs.putInt("age_id", -1);
		}

		mFeedListFragment = Fragment.instantiate(this,
				FeedListFragment.class.getName(), fragmentArgs);
		
		mProductListFragment = Fragment.instantiate(this,
				FeedListFragment.class.getName(), fragmentArgs);

		mPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager(), this);

		mViewPager = (ViewPager) findViewById(R.id.feed_view_pager);
		mViewPager.setAdapter(mPagerAdapter);
		
		final TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setBackgroundResource(R.drawable.hightlight_bkg);
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (mType == TYPE_AGE_TAG) {
			mTracker.setScreenName("月龄经验");
			mTracker.send(new HitBuilders.ScreenViewBuilder()
					.setCustomDimension(2, "TipListAge_" + title).build());
		} else {
			mTracker.setScreenName("场景经验");
			mTracker.send(new HitBuilders.ScreenViewBuilder()
					.setCustomDimension(2, "TipListTag_" + title).build());
		}
	}

	private class FeedPagerAdapter extends FragmentPagerAdapter {

		public FeedPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Position 0 gives the first fragment and every other position the second; with
			// getCount fixed at 2, only positions 0 and 1 occur.
			return i == 0 ? mFeedListFragment : mProductListFragment;
		}

		@Override
		public int getCount() {
			return MAX_TAB_COUNT;
		}

	}
}
