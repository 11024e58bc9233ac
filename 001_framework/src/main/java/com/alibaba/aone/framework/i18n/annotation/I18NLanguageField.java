/*
 * Runtime-retained field annotation with a required i18NKeyField string and a replaceByI18N flag
 * that defaults to false, readable through reflection.
 */
package com.alibaba.aone.framework.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: i18n国际化多语言字段映射
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface I18NLanguageField {

    String i18NKeyField();

    boolean replaceByI18N() default false;
}
