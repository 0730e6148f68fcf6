/*
 * Displays one my-list tag row: bindView writes the tag name, or the mylist_all string when the
 * name is null, and the entry count into the views found in onFinishInflate.
 */
package jp.valsafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.valsafen.R;
import jp.valsafen.model.MyListBean;

/**
 * マイリストのView
 *
 */
public class MyListRow extends LinearLayout {
    /** タグ名 */
    TextView mTagName;
    /** 件数 */
    TextView mTagCount;

    public MyListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTagName = (TextView) findViewById(R.id.listRowTxtMain);
        mTagCount = (TextView) findViewById(R.id.listRowTxtCount);
    }

    public void bindView(Context context, MyListBean bean) {

        // A null tagName is the "all" entry.
        if (bean.tagName != null) {
            mTagName.setText(bean.tagName);
        } else {
            mTagName.setText(R.string.mylist_all);
        }
        // Concatenating with "" makes a String, so setText shows the number instead of treating it
        // as a string resource id.
        mTagCount.setText("" + bean.count);
    }
}
