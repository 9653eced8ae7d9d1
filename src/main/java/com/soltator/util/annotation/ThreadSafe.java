/*
 * Documented marker annotation with no members that applies only to types.
 */
package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({
  ElementType.TYPE
})
public @interface ThreadSafe {
}
