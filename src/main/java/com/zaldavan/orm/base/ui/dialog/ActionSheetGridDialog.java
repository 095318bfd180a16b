/*
 * Shows a full-width dialog pinned to the bottom of the screen that lays out icon-and-label
 * choices in a grid, described by a JSON object passed to setData. The constructor builds the
 * views, hides the title and hands the list field to the adapter. setData clears and refills that
 * list in place. Tapping a cell sends the item's title and index to the listener. Tapping cancel
 * sends the cancel text with index -1. Both taps dismiss the dialog. Call setData before showing,
 * because the title, the cancel row and the grid height are set only there.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.adapter.IAdapter;
import com.zaldavan.orm.base.ui.adapter.IAdapterClick;
import com.zaldavan.orm.base.ui.adapter.TagBean;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统风格dialog
 */
public class ActionSheetGridDialog extends Dialog {
    private TextView titleTxt, cancel;
    private LinearLayout titleLayout;
    private GridView gridView = null;
    /**
     * Never reassigned, only cleared and refilled by setData; the item click handler indexes into
     * it by the tapped position.
     */
    private List<ActionSheetItem> list = new ArrayList<ActionSheetItem>();
    private MyAdapter adapter = null;
    private ActionSheetListDialog.OnItemClickListener clickListener = null;

    /**
     * Label sent to the listener on a cancel tap; starts as the localized cancel string and is
     * replaced by the "title" of the JSON "cancel" object.
     */
    String cancelText = "";

    /**
     * @param context 上下文
     */
    public ActionSheetGridDialog(final Context context) {
        super(context, R.style.aa_orm_actionsheet);
        cancelText = context.getString(R.string.aa_orm_cancel);

        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException during construction.
        setOwnerActivity((Activity) context);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);//设置窗口显示位置
        window.setWindowAnimations(R.style.aa_orm_ActionSheetDialogAnimation);
        // Width fills the screen and height wraps the content, so the sheet grows with the grid up
        // to the height chosen in setData.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 设置宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 设置高度
        window.setAttributes(lp);

        this.setContentView(R.layout.orm_base_actionsheet_grid_dialog);

        titleTxt = (TextView) findViewById(R.id.titleTxt);
        titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        // Stays hidden until setData gets a non-empty title.
        titleLayout.setVisibility(View.GONE);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new MyAdapter(this.getContext(), new IAdapterClick() {
            @Override
            public void onAdapterViewClick(View view, int position, int position2, int position3) {
                if (clickListener != null) {
                    clickListener.onItemClickListener(list.get(position).title, position);
                }
                // Runs whether or not a listener is set, so every item tap closes the sheet.
                ActionSheetGridDialog.this.dismiss();
            }
        }, list);
        gridView.setAdapter(adapter);

        cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.cancel) {
                    if (clickListener != null) {
                        // -1 marks a cancel tap apart from any grid index, which starts at 0.
                        clickListener.onItemClickListener(cancelText, -1);
                    }
                    ActionSheetGridDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Applies the JSON: the title, the "cancel" object (title and color), the
     * "canceledOnTouchOutside" flag and the "item" array. With a null object only the title
     * changes. Any exception is logged and the steps after it are skipped.
     */
    public void setData(JSONObject object, String title) {
        try {
            if (StringUtils.notNull(title)) {
                titleLayout.setVisibility(View.VISIBLE);
                titleTxt.setText(title);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
            if (object != null) {
                // Without a "cancel" object the cancel row is hidden, and cancelText keeps its
                // earlier value.
                JSONObject cancelObj = object.optJSONObject("cancel");
                if (cancelObj != null) {
                    cancelText = JsonUtils.getString(cancelObj, "title");
                    String cancelColor = JsonUtils.getString(cancelObj, "color");

                    cancel.setText(cancelText);
                    cancel.setVisibility(View.VISIBLE);
                    // A malformed color is only logged, and the label keeps its current color; the
                    // text was already set above.
                    try {
                        if (!StringUtils.isNull(cancelColor)) {
                            int color = Color.parseColor(cancelColor);
                            cancel.setTextColor(color);
                        }
                    } catch (Exception e) {
                        logger.e(e);
                    }
                } else {
                    cancel.setVisibility(View.GONE);
                }

                // The name reads inverted: a value of 1 makes the dialog non-cancelable, by back
                // press or outside touch. Any other value makes it cancelable both ways.
                if (JsonUtils.getInt(object, "canceledOnTouchOutside") == 1) {
                    setCancelable(false);
                    setCanceledOnTouchOutside(false);
                } else {
                    setCancelable(true);
                    setCanceledOnTouchOutside(true);
                }

                // Items are parsed into a separate list first, so an exception while parsing
                // leaves the shown items unchanged.
                List<ActionSheetItem> sheetItemList = new ArrayList<ActionSheetItem>();
                JSONArray itemArray = object.optJSONArray("item");
                if (itemArray != null) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        JSONObject object1 = itemArray.optJSONObject(i);

                        ActionSheetItem item = new ActionSheetItem();
                        item.title = JsonUtils.getString(object1, "title");
                        item.color = JsonUtils.getString(object1, "color");
                        item.img = JsonUtils.getString(object1, "img");
                        sheetItemList.add(item);
                    }
                }
                // Refilling the shared list in place, then notifying, keeps the adapter and click
                // handler on the new entries.
                this.list.clear();
                this.list.addAll(sheetItemList);
                adapter.notifyDataSetChanged();

                // The cast assumes the grid's parent is a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                // Up to 6 items wrap to their height. From 7 items up, the height is capped at
                // 200dp converted to pixels and the rest scrolls. For example, 4 items give
                // WRAP_CONTENT and 9 items give dip2px(200).
                if (list.size() < 7) {
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                } else {
                    layoutParams.height = CIMUtil.dip2px(getContext(), 200f);
                }
                gridView.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            logger.e(e);
        }

    }

    public void setOnItemClickListener(ActionSheetListDialog.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    class MyAdapter extends IAdapter<List<ActionSheetItem>> {
        public MyAdapter(Context context, IAdapterClick adapterClick, List<ActionSheetItem> list) {
            super(context, adapterClick, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionSheetItem item = datas.get(position);
            if (convertView == null) {
                // Reuses the recycled view when one is given, so every property below must be set
                // on each call.
                convertView = inflater.inflate(R.layout.orm_base_actionsheet_grid_item, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            textView.setText(StringUtils.nullToString(item.title));
            if (item.img.startsWith("http://") || item.img.startsWith("https://")) {
                IImage.loadImage(item.img, imageView);
            } else {
                CIMUtil.setViewBackground(ActionSheetGridDialog.this.getContext(), imageView, item.img);
            }
            if (!StringUtils.isNull(item.color)) {
                try {
                    int color = Color.parseColor(item.color);
                    textView.setTextColor(color);
                } catch (Exception e) {
                    logger.e(e);
                }
            } else {
                // Resets to grey when no color is given, so a recycled cell does not keep an
                // earlier item's color.
                textView.setTextColor(context.getResources().getColor(R.color.aa_orm_grey));
            }
            // Tags the cell with its position through TagBean for the adapter's click handling.
            setAdapterItemClick(convertView, new TagBean(position));
            return convertView;
        }
    }
}
