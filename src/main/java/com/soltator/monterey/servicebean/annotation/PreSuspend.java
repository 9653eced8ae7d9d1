/*
 * Marks a public, no-argument bean method that AbstractBeanSegmentService invokes reflectively
 * while suspending a bean, before its state is returned.
 */
package com.soltator.monterey.servicebean.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PreSuspend {

}
