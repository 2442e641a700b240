package com.garnonia.pafa.biz.dao;

/**
 * Marker of data access objects.
 */
public interface DAO {
}
