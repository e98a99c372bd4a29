/*
 * Carries one execution entry as plain get/set fields: an instance id, the date it ran, the
 * principal that ran it and the transition taken.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

import java.sql.Date;

public class ExecutionData implements Data {

    private static final long serialVersionUID = 6923442736570298672L;
    private String instanceId;
    /**
     * Typed as java.sql.Date rather than the java.util.Date used by the sibling records, so
     * setters need the SQL type. No equals or hashCode is overridden, so instances compare by
     * identity.
     */
    private Date executeDate;
    private String principal;
    private String transition;

    public String getInstanceId() {
        return instanceId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getTransition() {
        return transition;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }
}
