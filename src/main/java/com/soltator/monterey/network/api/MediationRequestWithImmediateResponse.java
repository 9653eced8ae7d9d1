package com.soltator.monterey.network.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a request payload class whose requests get an immediate response, so that the LPP measures
 * the round-trip time of each.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MediationRequestWithImmediateResponse {
}
