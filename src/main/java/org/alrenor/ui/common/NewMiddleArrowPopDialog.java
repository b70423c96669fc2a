/*
 * Builds a popup window that lists the given strings, passes taps to the caller's item listener
 * and closes on a tap outside it.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.alrenor.R;

public class NewMiddleArrowPopDialog extends PopupWindow {

    /**
     * Only builds the popup; the caller positions and shows it.
     */
    public NewMiddleArrowPopDialog(Context context, String[] data, AdapterView.OnItemClickListener onItemClickListener, int popviewWidth) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.popup_dialog_new, null);

        ListView listview = (ListView) layout.findViewById(R.id.listview);
        listview.setAdapter(new ArrayAdapter(context, R.layout.popup_dialog_new_item_noicon, data));
        listview.setOnItemClickListener(onItemClickListener);
        // 需要设置一下此参数，点击外边可消失
        setBackgroundDrawable(new BitmapDrawable());
        // 设置点击窗口外边窗口消失
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // Width is the caller's pixel value; height wraps the list.
        setWidth(popviewWidth);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(layout);

    }
}
