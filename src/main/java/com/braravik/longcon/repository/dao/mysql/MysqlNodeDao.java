package com.braravik.longcon.repository.dao.mysql;

import com.braravik.longcon.repository.dao.NodeDao;

/**
 * Node DAO of the MySQL dialect; the query builder also uses it for the recursive subtree clause
 * of <code>JdbcDao</code>.
 */
public class MysqlNodeDao extends NodeDao {
}
