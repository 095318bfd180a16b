/*
 * Bottom-anchored, full-width dialog that lists tappable text rows built from a JSON description
 * and reports the choice through one listener. The constructor inflates the layout, hides the
 * title and wires both the cancel button and the cancel listener. setData then fills in the title,
 * the optional cancel row, whether the sheet can be cancelled, and the item rows; it can be called
 * again to rebuild them. A row tap dismisses the sheet and then reports the row's title and index.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统风格的列表操作表，数据格式与 ActionSheetGridDialog 相同。
 * 选中项回调 (title, 位置)，取消（按钮、返回键或点外部）回调 (取消文字, -1)
 */
public class ActionSheetListDialog extends Dialog {
    private TextView titleTxt, cancel;
    private LinearLayout itemLayout;
    private OnItemClickListener clickListener = null;
    /**
     * Text reported on cancellation; it starts as the localised cancel string and setData replaces
     * it with the title from the JSON cancel object.
     */
    private String cancelText;

    public ActionSheetListDialog(Context context) {
        super(context, R.style.aa_orm_actionsheet);
        cancelText = context.getString(R.string.aa_orm_cancel);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.aa_orm_ActionSheetDialogAnimation);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        setContentView(R.layout.orm_base_actionsheet_list_dialog);
        titleTxt = (TextView) findViewById(R.id.titleTxt);
        itemLayout = (LinearLayout) findViewById(R.id.itemLayout);
        cancel = (TextView) findViewById(R.id.cancel);
        titleTxt.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() does not trigger the OnCancelListener, so the button reports the
                // cancellation itself and the listener is called once.
                dismiss();
                if (clickListener != null) {
                    clickListener.onItemClickListener(cancelText, -1);
                }
            }
        });
        // Covers the back key and outside touches, which go through cancel() instead of the
        // button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (clickListener != null) {
                    clickListener.onItemClickListener(cancelText, -1);
                }
            }
        });
    }

    public void setData(JSONObject object, String title) {
        try {
            titleTxt.setText(title);
            // The title text is set before the null check on object, so a title alone still shows;
            // a title that StringUtils.notNull rejects hides the header.
            titleTxt.setVisibility(StringUtils.notNull(title) ? View.VISIBLE : View.GONE);
            if (object == null) {
                return;
            }
            // Expected shape: {"cancel":{"title","color"}, "canceledOnTouchOutside":0 or 1,
            // "item":[{"title","color"}]}; without a cancel object the cancel row is hidden.
            JSONObject cancelObj = object.optJSONObject("cancel");
            if (cancelObj != null) {
                cancelText = JsonUtils.getString(cancelObj, "title");
                cancel.setText(cancelText);
                setTextColor(cancel, JsonUtils.getString(cancelObj, "color"));
                cancel.setVisibility(View.VISIBLE);
            } else {
                cancel.setVisibility(View.GONE);
            }
            // Only a value of 1 blocks both the back key and outside touches; any other int leaves
            // both enabled.
            boolean cancelable = JsonUtils.getInt(object, "canceledOnTouchOutside") != 1;
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);

            // Rows from an earlier setData are cleared so repeated calls do not stack items.
            itemLayout.removeAllViews();
            JSONArray itemArray = object.optJSONArray("item");
            // A null itemArray ends the loop at once; positions follow array order, so the second
            // entry reports 1.
            for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
                JSONObject itemObj = itemArray.optJSONObject(i);
                ActionSheetItem item = new ActionSheetItem();
                item.title = JsonUtils.getString(itemObj, "title");
                item.color = JsonUtils.getString(itemObj, "color");
                itemLayout.addView(createItemView(item, i));
            }
        } catch (Exception e) {
            // An error stops filling partway, and rows already added stay in place.
            logger.e(e);
        }
    }

    private View createItemView(final ActionSheetItem item, final int position) {
        TextView textView = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.orm_base_actionsheet_list_item, itemLayout, false);
        textView.setText(item.title);
        setTextColor(textView, item.color);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tap dismisses without calling cancel(), so the OnCancelListener does not
                // also report -1.
                dismiss();
                if (clickListener != null) {
                    clickListener.onItemClickListener(item.title, position);
                }
            }
        });
        return textView;
    }

    private void setTextColor(TextView textView, String color) {
        try {
            if (StringUtils.notNull(color)) {
                // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; an unknown string
                // throws IllegalArgumentException, which is logged, and the layout's colour stays.
                textView.setTextColor(Color.parseColor(color));
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * position is the row index, or -1 paired with the cancel text for any cancellation.
         */
        void onItemClickListener(String title, int position);
    }
}
