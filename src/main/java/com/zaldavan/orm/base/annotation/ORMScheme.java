/*
 * Runtime annotation for types that pairs a link host with the name of the class that handles
 * links to that host.
 */
package com.zaldavan.orm.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能：插件处理的 scheme，host 为链接的 host，clazz 为处理该链接的类名
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ORMScheme {
    String clazz();

    String host();
}
