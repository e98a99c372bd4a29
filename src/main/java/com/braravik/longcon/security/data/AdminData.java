/*
 * Holds one admin record as a pair of organization and member ids, with equality and hashing keyed
 * on the member id alone.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

public class AdminData implements Data {

    private static final long serialVersionUID = 2757756732769453239L;
    private String organizationId;
    private String memberId;

    public String getOrganizationID() {
        return organizationId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setOrganizationID(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Two records match when their member ids are equal, whatever their organization ids. The
     * other record's member id is dereferenced, so it must be non-null.
     */
    @Override
	public boolean equals(Object obj) {
        if(obj == null) return false;
        if (obj instanceof AdminData) {
            AdminData admin = (AdminData) obj;
            if (admin.getMemberId().equals(memberId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return memberId == null ? 0 : memberId.hashCode();
    }

}
