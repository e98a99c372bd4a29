/*
 * Oracle variant of ReferenceValueDao that inherits all of its behaviour unchanged.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.ReferenceValueDao;

public class OracleReferenceValueDao extends ReferenceValueDao {
}
