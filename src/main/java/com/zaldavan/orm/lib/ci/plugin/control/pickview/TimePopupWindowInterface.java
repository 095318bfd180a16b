package com.zaldavan.orm.lib.ci.plugin.control.pickview;

import java.util.Date;

/**
 * 时间选择器点击确定时回调选中的时间，点击取消时 date 为 null
 */
public interface TimePopupWindowInterface {
	void finish(Date date);
}
