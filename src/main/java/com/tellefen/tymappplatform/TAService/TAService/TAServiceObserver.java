package com.tellefen.tymappplatform.TAService.TAService;

/**
 * Marker interface bounding the observer type T of TAService.
 */
public interface TAServiceObserver {
}
