/*
 * Method-level marker, retained at runtime so reflection can see it; it declares no elements, so
 * its presence alone carries meaning.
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
public @interface SupportsMultiThreaded {

}
