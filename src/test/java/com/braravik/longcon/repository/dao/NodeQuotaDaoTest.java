/*
 * Runs one quota scenario for Oracle and SQL Server. Three quota rows are inserted and every
 * finder is checked; then paging, counting, the unit-and-quota update and the delete run in turn.
 * Each check depends on the rows the earlier steps left. The factory comes from
 * AuthorizationDaoTest.open and is closed in finally.
 */
package com.braravik.longcon.repository.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.data.NodeQuotaData;
import com.braravik.longcon.security.data.PrincipalTypeData;

/**
 * The node quota DAOs (Oracle, SQL Server), reached through the dialect's repository mapping
 * file.
 */
public class NodeQuotaDaoTest {

    @Test
    public void oracle() throws Exception {
        quota(Databases.oracle(), "oracle");
    }

    @Test
    public void sqlserver() throws Exception {
        quota(Databases.sqlserver(), "sqlserver");
    }

    private static void quota(DataSource ds, String dialect) throws Exception {
        JdbcDaoFactory factory = AuthorizationDaoTest.open(ds, dialect);
        try {
            NodeQuotaDao dao = (NodeQuotaDao) factory.getDao(NodeQuotaDao.class);
            // n1 gets principal 100 (50 MB) and u1 (10 MB); n2 gets u2 (3 KB).
            dao.insert(quota("100", "n1", "MB", 50));
            dao.insert(quota("u1", "n1", "MB", 10));
            dao.insert(quota("u2", "n2", "KB", 3));

            assertEquals(10, dao.findQuota("n1", "u1"));
            assertEquals("MB", dao.findUnit("n1", "u1"));
            assertEquals(50, dao.findByPrincipal("100", "n1").getQuota());
            // u2 has a quota only on n2, so the lookup on n1 is null.
            assertNull(dao.findByPrincipal("u2", "n1"));
            // needQuotaLimit passes over principal '100'.
            assertEquals("u1", dao.needQuotaLimit("n1").getPrincipalID());
            // A node with no quota rows gives null.
            assertNull(dao.needQuotaLimit("n3"));
            List<String> principals = new ArrayList<String>();
            for (PrincipalTypeData d : dao.findPrincsByNode("n1")) {
                principals.add(d.getPrincipal());
            }
            Collections.sort(principals);
            assertEquals("[100, u1]", principals.toString());
            assertEquals(2, dao.findByCategory("n1").length);

            String query = "select * from node_quota order by principal_id";
            // Ordered by principal, the rows are 100, u1, u2. Start 1 with size 1 returns only u1.
            NodeQuotaData[] page = dao.search(query, null, 1, 1);
            assertEquals(1, page.length);
            assertEquals("u1", page[0].getPrincipalID());
            // Without paging arguments, all matches come back: u2's single KB row.
            assertEquals(1, dao.search("select * from node_quota where unit=?", AuthorizationDaoTest.string("KB")).length);
            // Both MB rows are counted, across nodes n1 and n2.
            assertEquals(2, dao.countResultNum("select count(*) from node_quota where unit=?",
                    AuthorizationDaoTest.string("MB")));

            // Matches u1 on n1 and replaces both the unit and the quota.
            dao.updateUnitOrQuota(quota("u1", "n1", "GB", 2));
            assertEquals(2, dao.findQuota("n1", "u1"));
            assertEquals("GB", dao.findUnit("n1", "u1"));
            dao.delete("n1", "u1");
            assertNull(dao.findByPrincipal("u1", "n1"));
            // Only principal 100's quota is left on n1.
            assertEquals(1, dao.findByCategory("n1").length);
        } finally {
            factory.close();
        }
    }

    /**
     * Every row uses principal type 1.
     */
    private static NodeQuotaData quota(String principal, String node, String unit, int quota) {
        NodeQuotaData data = new NodeQuotaData();
        data.setPrincipalID(principal);
        data.setPrincipalType(1);
        data.setNodeID(node);
        data.setUnit(unit);
        data.setQuota(quota);
        return data;
    }
}
