/*
 * Dialog with no title that lists purchase-channel names as a plain list. Tapping a row closes the
 * dialog and reports the row's index to the listener; the caller maps that index back into its own
 * items array.
 */
package jy.DangMaLa.product;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jy.DangMaLa.R;
import jy.DangMaLa.view.OnMenuItemSelectListener;

/**
 * 选择购买渠道: 点一项回调 onMenuItemSelected(位置) 后关闭.
 */
public class SourceSelectDialog extends Dialog implements AdapterView.OnItemClickListener {

    private OnMenuItemSelectListener mListener;

    public SourceSelectDialog(Context context, String[] items, OnMenuItemSelectListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_source_select);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the callback, so a listener that opens another screen
        // starts with this dialog already gone. A null listener just closes the dialog.
        dismiss();
        if (mListener != null) {
            mListener.onMenuItemSelected(position);
        }
    }
}
