package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.security.data.PrincipalTypeData;

import java.sql.SQLException;

/**
 * Data access contract for node authorization records, keyed by node (resource), principal and
 * action identifiers; every method reports database failures as SQLException. Lookups differ on a
 * miss: findAuthorizationByPrincipal returns null, while the array finders return an empty array,
 * so only the single-record lookup needs a null check. findAuthorizationByPrincipal and
 * findByPrincipal see only records stored directly for the principal, while findActions also
 * includes actions coming from the principal's groups and roles, so the two may disagree for the
 * same node and principal. search pages with nth and count; give countResultNum the same
 * whereClause and parameters so its total matches those pages. updataPrincipal takes one node, so
 * moving a principal's authorizations on several nodes takes one call per node.
 */
public interface NodeAuthorizationDao extends Dao {
    /**
     * Create authorization data.
     * 
     * @param data the authorization data
     * @throws SQLException if SQL error happened
     */
    public void create(NodeAuthorizationData data) throws java.sql.SQLException;

    /**
     * Update authorization data.
     * 
     * @param data the authorization data
     * @throws SQLException if SQL error happened
     */
    public void update(NodeAuthorizationData data) throws java.sql.SQLException;

    /**
     * Delete authorization data.
     * 
     * @param data the authorization data
     * @throws SQLException if SQL error happened
     */
    public void delete(NodeAuthorizationData data) throws java.sql.SQLException;

    /**
     * Delete all authorization data of the node.
     * 
     * @param node the node identifier
     * @throws SQLException if SQL error happened
     */
    public void deleteByNode(String node) throws java.sql.SQLException;

    /**
     * Delete authorization data by node (resource) and action
     * 
     * @param node the identifier of the node (resource)
     * @param action the identifier of the action
     * @throws SQLException if SQL error happened
     */
    public void deleteByNodeAndAction(String node, String action)
            throws java.sql.SQLException;

    /**
     * find an authorization data by node (resource) and principal and action,
     * not including action inherited from group and role.
     * 
     * @param node the identifier of the node (resource)
     * @param action the identifier of the action
     * @param principal the identifier of the principal
     * @return the authorization data of the parameters in order, if code is not
     *         found, return null.
     * @throws SQLException if SQL error happened
     */
    public NodeAuthorizationData findAuthorizationByPrincipal(String node,
            String action, String principal) throws java.sql.SQLException;

    /**
     * find the authorization data by principal, not including role and group
     * the principal belongs to.
     * 
     * @param principal the identifier of the principal (user)
     * @return the authorization data of the principal
     * @throws SQLException if SQL error happened
     */
    public NodeAuthorizationData[] findByPrincipal(String principal)
            throws java.sql.SQLException;

    /**
     * find the authorization data of the principal for the node (resource)
     * 
     * @param node the identifier of the node (resource)
     * @param action the identifier of the action
     * @return the authorization data of the parameters in order, if code is not
     *         found, return empty array.
     * @throws SQLException if SQL error happened
     */
    public NodeAuthorizationData[] findPrincipalByAuthorization(String node,
            String action) throws java.sql.SQLException;

    /**
     * Find Authorization data by the node (resource).
     * 
     * @param node the identifier of the node (resource)
     * @return the authorization data for the node (resource) in order, if code
     *         is not found, return empty array.
     * @throws SQLException if SQL error happened
     */
    public NodeAuthorizationData[] findByNode(String node)
            throws java.sql.SQLException;

    /**
     * find the principals relative to the node by node(resource)
     * 
     * @param node the identifier of the node (resource)
     * @return the principal type of the node (resource) in order, if code is
     *         not found, return empty array.
     * @throws SQLException if SQL error happened
     */
    public PrincipalTypeData[] findPrincsByNode(String node)
            throws java.sql.SQLException;

    /**
     * find the principals relative to the node by resource with read action
     * 
     * @param node the identifier of the node (resource)
     * @return the principal type of the node (resource) in order, if code is
     *         not found, return empty array.
     * @throws SQLException if SQL error happened
     */
    public PrincipalTypeData[] findReadPrincsByNode(String node)
            throws java.sql.SQLException;

    /**
     * Find actions that the principal able to perform on the node (resource).
     * 
     * @param node the identifier of the node (resource)
     * @param principal the identifier of the principal
     * @return action names of the principal able to perform on the resource,
     *         include action of the principal, action of group the principal
     *         belongs to, action of role the principal play.
     * 
     * @throws SQLException if SQL error happened
     */
    public String[] findActions(String node, String principal)
            throws java.sql.SQLException;

    /**
     * delete all authorization information of the node for principal to give all
     * the actions to it.
     * 
     * @param node the identifier of the node (resource)
     * @param principal the identifier of the principal
     * @throws SQLException if SQL error happened
     */
    public void clearActions(String node, String principal)
            throws java.sql.SQLException;

    /**
     * When a principal is removed, all authorization of its previous name will
     * given to the new principal.
     * 
     * @param node the identifier of the node (resource)
     * @param fromPrinc the identifier of previous name
     * @param toPrinc the identifier of the new principal
     * @throws SQLException if SQL error happened
     */
    public void updataPrincipal(String node, String fromPrinc, String toPrinc)
            throws java.sql.SQLException;

    /**
     * To search authorization data by condition.
     * 
     * @param whereClause the where clause of the query
     * @param parameters the parameters of the query
     * @param nth the number of the first record will be returned 
     * @param count the number of records will be returned  
     * @return the searched authorization data in order
     * @throws SQLException if SQL error happened
     */
    public NodeAuthorizationData[] search(String whereClause,
            SQLParameter[] parameters, int nth, int count) throws SQLException;
    
    /**
     * To count the number of result after query execute.
     * 
     * @param whereClause the where clause of the query
     * @param parameters the parameters of the query
     * @return the number of the result
     * @throws SQLException if SQL error happened
     */
    public long countResultNum(String whereClause, SQLParameter[] parameters)
        throws SQLException;
}
