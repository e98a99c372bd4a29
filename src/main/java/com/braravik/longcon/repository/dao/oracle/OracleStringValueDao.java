/*
 * Oracle variant of StringValueDao that inherits all of its behaviour unchanged.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.StringValueDao;

public class OracleStringValueDao extends StringValueDao {
}
