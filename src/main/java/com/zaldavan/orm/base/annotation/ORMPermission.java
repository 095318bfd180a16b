package com.zaldavan.orm.base.annotation;

import com.zaldavan.orm.base.utils.PermissionUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能：做权限申请的
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface ORMPermission {

    /**
     * 在别的点申请权限
     * @return
     */
    PermissionUtils.REQUESTCODE[] value() default {};

}
