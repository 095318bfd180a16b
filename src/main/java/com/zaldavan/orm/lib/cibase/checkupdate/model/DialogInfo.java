package com.zaldavan.orm.lib.cibase.checkupdate.model;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;

import java.io.Serializable;

/**
 * UpdateActivity显示的弹窗内容，监听器不随Intent传递
 */
public class DialogInfo implements Serializable {
    public String title;
    public String content;
    public String comfirmBtn;
    public String nagBtn;
    public transient ChooseDialog.OnChooseDialogListener dialogListener;

    public DialogInfo() {
    }

    public DialogInfo(String content, String comfirmBtn, String nagBtn, ChooseDialog.OnChooseDialogListener dialogListener) {
        this.content = content;
        this.comfirmBtn = comfirmBtn;
        this.nagBtn = nagBtn;
        this.dialogListener = dialogListener;
    }
}
