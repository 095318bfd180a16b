/*
 * Full screen preview of a single image, opened through NtFragActivity with the address passed as
 * a fragment argument.
 */
package com.zaldavan.orm.lib.cibase.image;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.lib.ci.R;

/**
 * 图片预览：显示 extra_url 指向的图片（本地路径或网络地址），也作为 action CIImage 打开
 */
public class PreImageViewFragment extends BaseFragment {

    public static void accessIn(Activity activity, String imageUrl) {
        // Builds the argument bundle and lets NtFragActivity host this fragment inside the given
        // activity.
        Bundle bundle = new Bundle();
        bundle.putString("extra_url", imageUrl);
        NtFragActivity.accessIn(activity, PreImageViewFragment.class, bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_ba_pre_image;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super reads extra_url into url
        super.onViewCreated(view, savedInstanceState);
        // Both steps follow super so that url is already filled; IImage.loadImage draws the image
        // into the layout's imageView.
        setRLTitle(R.string.cw_pre_image_title);
        IImage.loadImage(url, (ImageView) mainView.findViewById(R.id.imageView));
    }
}
