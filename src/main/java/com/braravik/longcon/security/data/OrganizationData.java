/*
 * Holds one organization record: enterprise name, creator, source, open value, sale value, and
 * creation and update times. Records are equal and hash alike when their ids match, and toString
 * shows only the id and enterprise name.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

import java.util.Date;

public class OrganizationData implements Data {

    private static final long serialVersionUID = -4964219731471403372L;
    private Date updateDate;
    private String id;
    private String creatorId;
    private int sale;
    private String open;
    /**
     * The creation moment is named createTime while the update moment is named updateDate; both
     * are java.util.Date values that carry date and time.
     */
    private Date createTime;
    private String source;
    private String enterpriseName;

    @Override
    public String toString() {
        // For id o7 and name North this yields Organization(id=o7,enterpriseName=North).
        return new StringBuilder("Organization(id=").append(id).append(",enterpriseName=").append(enterpriseName).append(")").toString();
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getId() {
        return id;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public void setSale(int sale) {
        this.sale = sale;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public int getSale() {
        return sale;
    }

    public String getOpen() {
        return open;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getSource() {
        return source;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    /**
     * Compares ids only. The argument's id is dereferenced, so an organization without an id
     * cannot be passed in, while a null id on this side simply never matches.
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof OrganizationData) {
            OrganizationData org = (OrganizationData) obj;
            if (org.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null id hashes to 0, matching the id-only rule in equals.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
