/*
 * Looks up price offers for a free-text search key and shows them grouped by seller in a tabbed
 * list. request posts a getPrice command. onResponse takes the first result, turns each price
 * group into a tab title plus an offer set kept in dataList, and then shows tab 0. setCurrentItem
 * and loadMore both flatten the selected set into company, offer and "more" rows for
 * ComPriceProductListAdapter, and mode records the selected tab so that loadMore expands within
 * it. Tapping an offer row opens its link in MyWebActivity.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.DataResult;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ComPriceProducSearchtActivity extends BaseActivity implements
		OnTabClickedListener, AdapterView.OnItemClickListener,
		Response.Listener<ComPriceProductDoc>, Response.ErrorListener {

	public static final String SEARCH_KEY = "search_key";

	private TabGroupView mTabGroupView;

	private ComPriceProductListAdapter mListAdapter;
	/**
	 * Index of the tab whose offers are shown. setCurrentItem sets it and loadMore reads it.
	 */
	private int mode;
	/**
	 * Holds one offer set per tab, in the same order as the tab titles.
	 */
	private List<DataResult> dataList;
	private String searchString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comprice_producsearch);
		setTitle("单品比价");

		Bundle args = getIntent().getExtras();
		// The launching intent must carry extras. SEARCH_KEY supplies the only value that request
		// sends.
		searchString = args.getString(SEARCH_KEY);

		mTabGroupView = (TabGroupView) findViewById(R.id.tab_group_view);
		mTabGroupView.setOnTabSelectedListener(this);

		// List
		mListAdapter = new ComPriceProductListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.product_list_view);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

		showLoadingView();
		request();
	}

	/**
	 * The reply arrives in onResponse or onErrorResponse, and both of them hide the loading view
	 * that onCreate showed.
	 */
	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("searchkey", searchString);
		Command cmd = new Command("getPrice", params);
		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("https://shop.example/NewApi", requestParams,
				ComPriceProductDoc.class, this, this);
	}

	@Override
	public void onResponse(ComPriceProductDoc response) {
		if (response != null && response.result != null
				&& response.result.size() > 0) {
			// Only the first result is used; any further entries are ignored.
			ComPriceProductData data = response.result.get(0).data;
			if (data != null) {
				ProInfo info = data.proInfo;
				if (info != null) {
					// The header shows the search key itself. The product info is only checked for
					// presence.
					initTop();
				}
				List<PriceData> priceDatas = data.priceData;

				if (priceDatas != null) {
					List<String> tabTitles = new ArrayList<String>();
					dataList = new ArrayList<DataResult>();
					for (PriceData priceData : priceDatas) {
						tabTitles.add(priceData.model);
						dataList.add(priceData.data);

					}

					// A single tab titled 全部 hides the tab bar; any other set of titles is shown
					// as tabs.
					if (tabTitles.size() == 1 && tabTitles.get(0).equalsIgnoreCase("全部")) {
						mTabGroupView.setVisibility(View.GONE);
					} else {
						String[] array = new String[tabTitles.size()];
						tabTitles.toArray(array);
						mTabGroupView.setTitles(array);
					}

					setCurrentItem(0);
				}
			}
		}
		hideLoadingView();
	}

	private void initTop() {

		TextView tvName = (TextView) findViewById(R.id.name_text);
		tvName.setText(searchString);

	}

	/**
	 * Each company gets a header row (id "-1") followed by its first offer only. If the company
	 * has more than one offer, a "more" row (id "-2") follows, with the offer count in salecount
	 * and the 1-based company position in index. Example: company A with 3 offers and company B
	 * with 1 offer give A's header, A's first offer, more(salecount 3, index 1), B's header, B's
	 * offer.
	 */
	private void setCurrentItem(int index) {
		mode = index;
		List<ProsData> list = new ArrayList<ProsData>();

		int j = 0;
		for (Data data : dataList.get(index)) {
			j++;
			int i = 0;
			ProsData header = new ProsData();
			header.id = "-1";
			header.from = data.company;
			list.add(header);
			for (ProsData offer : data.pros) {
				if (i == 0)
					list.add(offer);
				i++;
			}
			if (i > 1) {
				ProsData moreRow = new ProsData();
				moreRow.id = "-2";
				moreRow.salecount = i;
				moreRow.index = j;
				list.add(moreRow);
			}
		}
		// no_text is shown when the selected tab holds no companies.
		if (list.size() == 0) {
			findViewById(R.id.no_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_text).setVisibility(View.GONE);
		}
		mListAdapter.addData(list);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onTabSelected(int index) {
		setCurrentItem(index);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A company row ignores taps. A "more" row expands its company, and any other row opens
		// the offer's gourl.
		if (mListAdapter.getItemViewType(position) != ComPriceProductListAdapter.TYPE_COMPANY) {
			if (mListAdapter.getItemViewType(position) == ComPriceProductListAdapter.TYPE_MORE) {
				loadMore(position);
			} else {
				ProsData p = mListAdapter.getItem(position);
				Intent i = new Intent();
				i.setClass(this, MyWebActivity.class);
				i.putExtra("url", p.gourl);
				i.putExtra("title", "商品详情");
				startActivity(i);
			}
		}
	}

	/**
	 * Rebuilds the current tab's rows with the company at the tapped row's index fully expanded
	 * and without its "more" row. Other companies keep one offer and their "more" row. In the
	 * example above, tapping more(index 1) lists all three of A's offers. A row whose index is 0
	 * does nothing.
	 */
	private void loadMore(int position) {
		ProsData p = mListAdapter.getItem(position);
		if (p.index != 0) {
			List<ProsData> list = new ArrayList<ProsData>();

			int j = 0;
			for (Data data : dataList.get(mode)) {
				j++;
				int i = 0;
				ProsData header = new ProsData();
				header.id = "-1";
				header.from = data.company;
				list.add(header);
				for (ProsData offer : data.pros) {

					if (j == p.index) {
						list.add(offer);
					} else {
						if (i == 0)
							list.add(offer);
					}
					i++;
				}
				if (j != p.index) {
					if (i > 1) {
						ProsData moreRow = new ProsData();
						moreRow.id = "-2";
						moreRow.salecount = i;
						moreRow.index = j;
						list.add(moreRow);
					}
				}

			}
			mListAdapter.addData(list);
		}
	}
}
