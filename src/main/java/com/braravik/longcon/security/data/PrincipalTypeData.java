/*
 * Pairs a principal name with an int type code. Equality is not overridden, so two instances
 * holding the same values still differ in sets and maps.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

public class PrincipalTypeData implements Data {

    private static final long serialVersionUID = 2726031930223894378L;
    private String principal;
    private int type;

    public String getPrincipal() {
        return principal;
    }

    public int getType() {
        return type;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setType(int type) {
        this.type = type;
    }
}
