/*
 * Oracle variant of PathValueDao that inherits all of its behaviour unchanged.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.PathValueDao;

public class OraclePathValueDao extends PathValueDao {
}
