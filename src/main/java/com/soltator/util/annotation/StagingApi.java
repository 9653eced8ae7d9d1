package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Target;

/**
 * An annotation which marks an API as being in staging / preview, and hence subject to change
 */
@Inherited
@Documented
@Target({
  // Because of @Inherited, a subclass of an annotated type also reports this annotation.
  ElementType.TYPE,
  ElementType.METHOD,
  ElementType.FIELD
})
public @interface StagingApi {
}
