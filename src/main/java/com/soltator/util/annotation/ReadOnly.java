package com.soltator.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Target;

/**
 * Indicates that objects referred to by this type must not be updated
 * i.e. only derefence methods (i.e. getX) can be called on them.
 */
@Inherited
@Documented
@Target({
  // No retention is declared, so it is not visible through reflection at runtime.
  ElementType.METHOD,
  ElementType.PARAMETER,
  ElementType.FIELD
})
public @interface ReadOnly {
}
