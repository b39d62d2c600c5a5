/*
 * Turns a growing list of products into rows with an icon, a brand-prefixed name and a buy-count
 * line. addData appends each new page and clearList empties the list, and both refresh the view.
 * getView reuses row views through a ViewHolder kept in the row's tag.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class ProductListAdapter extends BaseAdapter {

    private List<Product> mProductList = new ArrayList<Product>();
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public ProductListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Images come from the shared loader returned by NetworkRequest.
        mImageLoader = NetworkRequest.getImageLoader();
    }

    public void addData(List<Product> dataList) {
        mProductList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void clearList() {
        mProductList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Product getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.product_item_layout, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.product_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
            holder.countText = (TextView) convertView.findViewById(R.id.buy_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Product product = getItem(position);

        // The placeholder is set first, so a recycled row does not keep the previous product's
        // picture while the new one loads or when the icon is empty.
        holder.imageView.setImageResource(R.drawable.ic_placeholder);
        if (!TextUtils.isEmpty(product.icon)) {
            mImageLoader.get(product.icon, ImageLoader.getImageListener(holder.imageView,
                    R.drawable.ic_placeholder, R.drawable.ic_placeholder));
        }

        String brand = product.brand;
        // brandEN is used only when brand is empty. With neither, the name is shown alone;
        // otherwise brand A and name B show as "A B".
        if (TextUtils.isEmpty(brand)) {
            brand = product.brandEN;
        }
        String name = product.name;
        if (!TextUtils.isEmpty(brand)) {
            name = brand + " " + name;
        }
        holder.nameText.setText(name);

        // The score is cast to int, dropping any fraction, and then given a percent sign, so 87.6
        // would show as 87%.
        holder.countText.setText(mContext.getString(R.string.buy_count, product.buyCount,
                (int) product.score + "%"));

        return convertView;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView countText;
    }
}
