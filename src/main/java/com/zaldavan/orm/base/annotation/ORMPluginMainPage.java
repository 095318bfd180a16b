/*
 * Marks a type at runtime with a main-page class name and a uuid, both plain strings that are
 * empty unless given.
 */
package com.zaldavan.orm.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ORMPluginMainPage {

    /**
     * mainpage 对应的class
     * @return
     */
    String clazz() default "";
    /**
     * mainpage的uuid
     * 默认""的话，会使用orm的uuid
     * @return
     */
    String uuid() default "";
}
