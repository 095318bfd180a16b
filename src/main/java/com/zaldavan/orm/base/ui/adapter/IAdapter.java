/*
 * Base for BaseAdapter lists backed by any List type. The count comes from datas (0 when datas is
 * null), and items and ids come from the position. Subclasses build rows in getView and call
 * setAdapterItemClick or setAdapterItemLongClick with a TagBean. The position is stored as a view
 * tag and read back when the listener fires, so a recycled view reports whatever position was
 * tagged at its latest bind.
 */
package com.zaldavan.orm.base.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.zaldavan.orm.base.R;

import java.util.List;

/**
 * 列表适配器基类：子类实现 getView，用 setAdapterItemClick/LongClick 给视图挂上位置，
 * 点击时交给 IAdapterClick（位置之后的两个参数为 -1）
 */
public abstract class IAdapter<T extends List<?>> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected T datas;
    private IAdapterClick adapterClick;

    public IAdapter(Context context, IAdapterClick adapterClick, T datas) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.adapterClick = adapterClick;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Callers must pass a position below getCount; when datas is null, getCount is 0.
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setAdapterItemClick(View view, TagBean tagBean) {
        view.setTag(R.string.aa_orm_tag_tag_bean, tagBean);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterClick != null) {
                    TagBean tag = (TagBean) v.getTag(R.string.aa_orm_tag_tag_bean);
                    adapterClick.onAdapterViewClick(v, tag.position, -1, -1);
                }
            }
        });
    }

    public void setAdapterItemLongClick(View view, TagBean tagBean) {
        view.setTag(R.string.aa_orm_tag_tag_bean, tagBean);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (adapterClick != null) {
                    TagBean tag = (TagBean) v.getTag(R.string.aa_orm_tag_tag_bean);
                    adapterClick.onAdapterViewLongClick(v, tag.position, -1, -1);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }
}
