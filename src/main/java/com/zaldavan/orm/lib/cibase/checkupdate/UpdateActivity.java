package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.lib.cibase.checkupdate.model.DialogInfo;

/**
 * 版本检测弹窗（透明页面上显示ChooseDialog），弹窗关闭时页面结束
 */
public class UpdateActivity extends Activity {

    // 监听器不能随Intent传递，由CheckUpdate.showDialog在启动前设置
    public static ChooseDialog.OnChooseDialogListener dialogListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogInfo info = (DialogInfo) getIntent().getSerializableExtra("dialog_extar");
        if (info == null) {
            finish();
            return;
        }
        ChooseDialog dialog = new ChooseDialog(this, StringUtils.nullToString(info.content), info.title,
                info.comfirmBtn, info.nagBtn);
        // 没有取消按钮时只能选确定（强制更新、1001退出）
        if (StringUtils.isNull(info.nagBtn)) {
            dialog.getCancelTxt().setVisibility(View.GONE);
            dialog.getLineView().setVisibility(View.GONE);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(dialogListener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
