/*
 * Declares a field-only annotation, kept at runtime so reflection can read its encoding type.
 */
package com.aliyun.oss.baseclient.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Encode {
	/**
	 * Defaults to empty when encodeType is omitted.
	 */
	String encodeType() default "";
}
