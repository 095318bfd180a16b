package com.zaldavan.orm.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能：标记appstart的
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ORMPluginAppStart {

    /**
     * appstart 对应的class
     * @return
     */
    String clazz() default "";

    /**
     * appstart的uuid
     * 默认""的话，会使用orm的uuid
     * @return
     */
    String uuid() default "";

}
