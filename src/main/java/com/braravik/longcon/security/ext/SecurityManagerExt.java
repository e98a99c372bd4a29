/*
 * Joins the passport provider and passport context contracts and adds access to the repository.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.PassportProvider;

public interface SecurityManagerExt extends PassportProvider, PassportContext {
	public Repository getRepository();

}
