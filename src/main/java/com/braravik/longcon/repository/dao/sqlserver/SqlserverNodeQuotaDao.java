/*
 * Reads and writes rows of the node_quota table on the JDBC connection inherited from JdbcDao.
 * Each row is keyed by a node id and a principal id and also holds a principal type, a unit and an
 * integer quota. Fixed queries prepare a statement, bind string keys by position and pass it to
 * retrieve, which maps each row through populate into NodeQuotaData; the distinct principal query
 * uses retriev and popu instead. SQL supplied by the caller goes through createStatement, which
 * binds SQLParameter values in array order. Every method closes its statement in a finally block,
 * so no statement outlives a call.
 */
package com.braravik.longcon.repository.dao.sqlserver;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.dao.NodeQuotaDao;
import com.braravik.longcon.repository.data.NodeQuotaData;
import com.braravik.longcon.security.data.PrincipalTypeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlserverNodeQuotaDao extends JdbcDao implements NodeQuotaDao {
    private static final Log log = LogFactory.getLog(SqlserverNodeQuotaDao.class);
    /**
     * Single-value lookups keyed by node id first and principal id second, which is the order
     * findQuota and findUnit bind them.
     */
    private static final String SQL_FIND_QUOTA = "select t.quota from node_quota t Where t.Node_Id =? And t.principal_id =?";

    private static final String SQL_FIND_UNIT = "select t.unit from node_quota t Where t.Node_Id =? And t.principal_id =?";

    private static final String SQL_DELETE = "Delete From node_quota Where Node_Id =? And principal_id =?";

    /**
     * Unlike the other statements, this one takes principal id before node id, so
     * updateUnitOrQuota binds them as parameters 3 and 4 in that order.
     */
    private static final String SQL_UPDATE = "Update node_quota  Set unit = ?, Quota = ? Where principal_id =? And Node_Id =?";

    /**
     * The column list fixes the bind order used by insert: principal id, principal type, node id,
     * unit, quota.
     */
    private static final String SQL_INSERT = "Insert Into node_quota(principal_id,principal_type,node_id,unit,quota) Values(?, ?, ?, ?, ?)";

    private static final String SQL_FIND_BYNODE = "select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_quota where  NODE_ID= ?";

    private static final String SQL_FIND_BY_CATEGORY = "select distinct * from node_quota t where t.Node_Id =?";

    private static final String SQL_Need_Limit = "select distinct t.* from node_quota t Where  t.principal_id !='100' and Node_Id = ?";

    private static final String SQL_FIND_BY_PRINCIPALID = "select distinct t.* from node_quota t Where  t.principal_id =? and Node_Id = ?";

    /**
     * Runs SQL built by the caller that must yield a single number, binding its parameters through
     * createStatement. Any SQLException is rethrown as JdbcException, which is unchecked because
     * createStatement throws it without declaring it.
     */
    @Override
    public long countResultNum(String sql, SQLParameter[] parameters)
            throws SQLException {
        long result = 0;
        PreparedStatement command = null;

        try {
            command = createStatement(sql, parameters);
            result = queryLong(command);
        } catch (SQLException ex) {
            throw new JdbcException(ex);
        } finally {
            close(command);
        }
        return result;
    }

    /**
     * Removes every row for the pair: nodeDefID is matched against Node_Id and roleID against
     * principal_id. A pair with no rows affects zero rows.
     */
    @Override
    public void delete(String nodeDefID, String roleID)
            throws SQLException {
        PreparedStatement command = null;

        try {
            command = this.connection.prepareStatement(
                    "Delete From node_quota Where Node_Id =? And principal_id =?");
            command.setString(1, nodeDefID);
            command.setString(2, roleID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * The category argument is compared against Node_Id, so this returns all quota rows of one
     * node. The result is an empty array, not null, when nothing matches.
     */
    @Override
    public NodeQuotaData[] findByCategory(String category) throws SQLException {
        PreparedStatement command = null;

        try {
            command = this.connection.prepareStatement(
                    "select distinct * from node_quota t where t.Node_Id =?");
            command.setString(1, category);

            return retrieve(command, "select distinct * from node_quota t where t.Node_Id =?");
        } finally {
            close(command);
        }

    }

    /**
     * Returns the first row for the principal and node, or null when there is none. The query has
     * no ORDER BY, so when several rows match, the database decides which one comes first.
     */
    @Override
    public NodeQuotaData findByPrincipal(String principalID, String nodeID) throws SQLException {
        PreparedStatement command = null;

        try {
            command = this.connection.prepareStatement(
                    "select distinct t.* from node_quota t Where  t.principal_id =? and Node_Id = ?");

            command.setString(1, principalID);
            command.setString(2, nodeID);

            NodeQuotaData[] datas = retrieve(command, "select distinct t.* from node_quota t Where  t.principal_id =? and Node_Id = ?");

            if ((datas == null) || (datas.length <= 0)) {
                return null;
            }
            return datas[0];
        } finally {
            close(command);
        }
    }

    /**
     * Runs the prepared query and turns each row into NodeQuotaData through populate. At trace
     * level it logs the SQL text and the time that executeQuery alone took. The start time is read
     * only when trace is enabled. The result set and the statement are both closed here.
     */
    private NodeQuotaData[] retrieve(PreparedStatement command, String sql)
            throws SQLException {
        long begintime = 0L;

        if (log.isTraceEnabled()) {
            begintime = System.currentTimeMillis();
        }
        ResultSet rowset = command.executeQuery();
        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder().append("[").append(System.currentTimeMillis() - begintime).append("]: query ").append(sql)
                    .toString());
        }

        List<NodeQuotaData> result = new ArrayList<NodeQuotaData>();

        while (rowset.next()) {
            NodeQuotaData data = new NodeQuotaData();

            populate(rowset, data);
            result.add(data);
        }
        rowset.close();
        command.close();

        return result.toArray(new NodeQuotaData[result.size()]);
    }

    /**
     * Reads columns by label, which JDBC matches without regard to case. getInt returns 0 for SQL
     * NULL, so a missing quota or principal type reads as 0, while a NULL unit, principal id or
     * node id stays null.
     */
    private void populate(ResultSet rowset, NodeQuotaData data)
            throws SQLException {
        data.setUnit(rowset.getString("UNIT"));
        data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
        data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
        data.setQuota(rowset.getInt("QUOTA"));
        data.setNodeID(rowset.getString("NODE_ID"));
    }

    /**
     * Lists each distinct pair of principal id and principal type that has a quota row on the
     * node. A principal with two rows of the same type appears only once.
     */
    @Override
    public PrincipalTypeData[] findPrincsByNode(String nodeID) throws SQLException {
        PreparedStatement command = null;

        try {
            command = this.connection.prepareStatement(
                    "select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_quota where  NODE_ID= ?");
            command.setString(1, nodeID);

            return retriev(command, "select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_quota where  NODE_ID= ?");
        } finally {
            close(command);
        }
    }

    /**
     * Follows the same flow as retrieve but builds PrincipalTypeData through popu. The distinct
     * query returns only the two principal columns, so populate would throw on the absent UNIT
     * column.
     */
    private PrincipalTypeData[] retriev(PreparedStatement command, String sql)
            throws SQLException {
        long begintime = 0L;

        if (log.isTraceEnabled()) {
            begintime = System.currentTimeMillis();
        }
        ResultSet rowset = command.executeQuery();
        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder().append("[").append(System.currentTimeMillis() - begintime).append("]: query ").append(sql)
                    .toString());
        }

        List<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();

        while (rowset.next()) {
            PrincipalTypeData data = new PrincipalTypeData();

            popu(rowset, data);
            result.add(data);
        }
        rowset.close();
        command.close();

        return result.toArray(new PrincipalTypeData[result.size()]);
    }

    /**
     * The query selects PRINCIPAL_type and this reads PRINCIPAL_TYPE. Because label lookup ignores
     * case, both refer to the same column.
     */
    private void popu(ResultSet rowset, PrincipalTypeData data)
            throws SQLException {
        data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
        data.setType(rowset.getInt("PRINCIPAL_TYPE"));
    }

    /**
     * Binds node id and then principal id, and takes the single quota value from the inherited
     * queryInt.
     */
    @Override
    public int findQuota(String nodeDefID, String roleID)
            throws SQLException {
        PreparedStatement command = null;

        int quota = 0;
        try {
            command = this.connection.prepareStatement(SQL_FIND_QUOTA);
            command.setString(1, nodeDefID);
            command.setString(2, roleID);
            quota = queryInt(command);
        } finally {
            close(command);
        }

        return quota;
    }

    /**
     * Same lookup as findQuota, but reads the unit column through the inherited queryString.
     */
    @Override
    public String findUnit(String nodeDefID, String roleID)
            throws SQLException {
        PreparedStatement command = null;

        String unit = null;
        try {
            command = this.connection.prepareStatement(SQL_FIND_UNIT);
            command.setString(1, nodeDefID);
            command.setString(2, roleID);
            unit = queryString(command);
        } finally {
            close(command);
        }
        return unit;
    }

    /**
     * Writes one row from the data object. Nothing is checked first, so a second row for the same
     * node and principal is accepted or rejected by the table's own constraints.
     */
    @Override
    public void insert(NodeQuotaData data)
            throws SQLException {
        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(
                    "Insert Into node_quota(principal_id,principal_type,node_id,unit,quota) Values(?, ?, ?, ?, ?)");
            command.setString(1, data.getPrincipalID());
            command.setInt(2, data.getPrincipalType());
            command.setString(3, data.getNodeID());
            command.setString(4, data.getUnit());
            command.setInt(5, data.getQuota());

            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Returns the first quota row on the node whose principal_id is a string other than '100'. It
     * returns null when the node has no rows or only rows with that principal. Rows with a NULL
     * principal_id are excluded as well, because != against NULL is never true in SQL.
     */
    @Override
    public NodeQuotaData needQuotaLimit(String nodeID) throws SQLException {
        PreparedStatement command = null;

        try {
            command = this.connection.prepareStatement(
                    "select distinct t.* from node_quota t Where  t.principal_id !='100' and Node_Id = ?");

            command.setString(1, nodeID);

            NodeQuotaData[] datas = retrieve(command, "select distinct t.* from node_quota t Where  t.principal_id !='100' and Node_Id = ?");

            if ((datas == null) || (datas.length <= 0)) {
                return null;
            }
            return datas[0];
        } finally {
            close(command);
        }
    }

    /**
     * Rewrites the caller's SQL with the inherited toRangeQueryForSqlserver, then appends two
     * INTEGER parameters after the caller's own: start + count, then start. For example, start 20
     * and count 10 bind 30 and then 20, so the rewritten query's two range placeholders must come
     * last and in that order.
     */
    @Override
    public NodeQuotaData[] search(String sql, SQLParameter[] parameters,
                                  int start, int count) throws SQLException {
        sql = JdbcDao.toRangeQueryForSqlserver(sql);

        PreparedStatement command = null;
        try {
            List<SQLParameter> allParameters = new ArrayList<SQLParameter>();
            if (parameters != null) {
                Collections.addAll(allParameters, parameters);
            }
            // The upper bound uses plain int addition, so a sum above Integer.MAX_VALUE wraps to a
            // negative value.
            allParameters.add(new SQLParameter(Types.INTEGER, new Integer(start + count)));
            allParameters.add(new SQLParameter(Types.INTEGER, new Integer(start)));

            command = createStatement(sql, allParameters
                    .toArray(new SQLParameter[allParameters.size()]));
            return retrieve(command, sql);
        } catch (SQLException ex) {
            throw new JdbcException(ex);
        } finally {
            close(command);
        }
    }

    /**
     * Prepares the SQL and binds each parameter's value at position i + 1 with setObject; a null
     * or empty array binds nothing. An SQLException from preparing or binding is rethrown as the
     * unchecked JdbcException. The caller owns the returned statement and must close it.
     */
    private PreparedStatement createStatement(String sql,
                                              SQLParameter[] parameters) {
        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(sql);
            if ((parameters != null) && (parameters.length > 0)) {
                for (int i = 0; i < parameters.length; i++) {
                    command.setObject(i + 1, parameters[i].getValue());
                }

            }

            return command;
        } catch (SQLException ex) {
            throw new JdbcException(ex);
        }
    }

    /**
     * Runs the caller's SQL with its parameters bound as given, with no range rewriting, and
     * rethrows any SQLException as JdbcException.
     */
    @Override
    public NodeQuotaData[] search(String sql, SQLParameter[] parameters) throws SQLException {
        PreparedStatement command = null;
        try {
            List<SQLParameter> allParameters = new ArrayList<SQLParameter>();
            if (parameters != null) {
                Collections.addAll(allParameters, parameters);
            }
            command = createStatement(sql, parameters);
            return retrieve(command, sql);
        } catch (SQLException ex) {
            throw new JdbcException(ex);
        } finally {
            close(command);
        }
    }

    /**
     * Always writes both unit and quota from data, so a caller that changes only one must pass the
     * current value of the other. If no row matches the principal and node, zero rows are affected
     * and nothing is inserted.
     */
    @Override
    public void updateUnitOrQuota(NodeQuotaData data) throws SQLException {
        PreparedStatement command = null;

        try {
            command = this.connection.prepareStatement(SQL_UPDATE);
            command.setString(1, data.getUnit());

            command.setInt(2, data.getQuota());
            command.setString(3, data.getPrincipalID());
            command.setString(4, data.getNodeID());

            command.executeUpdate();
        } finally {
            close(command);
        }
    }
}
