package com.soltator.monterey.control.apiinternal;

/**
 * Marker for the actor that carries out policy recommendations; the network sub-interface declares the operations.
 */
public interface CdmRecommendationActor {
}
