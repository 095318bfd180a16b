/*
 * Marks a type at runtime with an action id and an action value, both strings that are empty
 * unless set; the nested Actions type groups several of these marks in one array.
 */
package com.zaldavan.orm.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能：做反射的标记
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ORMPluginAction {

    /**
     * action 的id 唯一标示
     *
     * @return
     */
    String actionId()default "";

    /**
     * actionValue 参数
     *
     * @return
     */
    String actionValue()default "";

    @Retention(value = RetentionPolicy.RUNTIME)
    @Target(value = ElementType.TYPE)
    @interface Actions {
        ORMPluginAction[] value();
    }
}
