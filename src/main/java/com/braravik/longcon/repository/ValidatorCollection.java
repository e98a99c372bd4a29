package com.braravik.longcon.repository;

/**
 * A collection of validators made by a <code>ValidatorParser</code>.
 */
public interface ValidatorCollection {
}
