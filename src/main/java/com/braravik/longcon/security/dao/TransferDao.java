/*
 * Declares storage of TransferData records. Besides insert and update, it sums the points paid by
 * an account for an item code, lists an account's transfers in full or within bounds, and counts
 * or totals them. A paged where-clause search comes with a matching count.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.data.TransferData;

import java.sql.SQLException;

public interface TransferDao extends Dao {
    void insert(TransferData trans) throws SQLException;

    void update(TransferData trans) throws SQLException;

    int getPayedPoints(String accountId, String itemCode) throws SQLException;

    TransferData[] getTransferByAccountID(String userId) throws SQLException;

    /**
     * Bounded by start and end, unlike search, which takes a page number and size.
     */
    TransferData[] getTransferByAccountID(String userId, int start, int end) throws SQLException;

    int getTransferCountByAccountID(String userId) throws SQLException;

    int getTransferPointsByAccountID(String userId) throws SQLException;

    /**
     * The caller supplies the where clause and values, and countResultNum below gives the total
     * for that same clause.
     */
    TransferData[] search(String where, SQLParameter[] paras,
                          int pageNumber, int pageSize) throws SQLException;

    long countResultNum(String where, SQLParameter[] paras) throws SQLException;
}
