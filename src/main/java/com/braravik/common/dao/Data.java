package com.braravik.common.dao;

import java.io.Serializable;

/**
 * Marks a bean that carries one row between a DAO and its caller.
 */
public interface Data extends Serializable {
}
