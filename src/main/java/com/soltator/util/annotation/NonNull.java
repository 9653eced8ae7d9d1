/*
 * Documented, inherited marker annotation with no members, applicable to methods, parameters and
 * fields.
 */
package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Target;

@Inherited
@Documented
@Target({
  ElementType.METHOD,
  ElementType.PARAMETER,
  ElementType.FIELD
})
public @interface NonNull {
}
