/*
 * Records one membership: an item of some type under a parent, with its role, status, points,
 * reason, title, name, validation, and the dates of creation, application, passing and taking
 * effect. Equality and hashing use only itemId, so two memberships of the same item under
 * different parents or with different ids count as equal in sets and maps. Every other member is a
 * plain setter or getter with no validation.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

import java.util.Date;

public class MembershipData implements Data {

    private static final long serialVersionUID = 9050645662578075463L;
    /**
     * Public int codes for callers. The status field is held as a String, so these int status
     * values cannot be assigned to it directly.
     */
    public static final int USER_ITEM = 1;
    public static final int GROUP_ITEM = 2;
    public static final int START_STATUS = 0;
    public static final int RUN_STATUS = 1;
    public static final int QUIT_STATUS = 2;
    public static final int END_STATUS = 3;
    private String itemId;
    private int itemType;
    private Date createDate;
    private Date applyDate;
    private Date passDate;
    private Date effectiveDate;
    private String reason;
    private String title;
    private String parentId;
    private int role;
    private String status;
    /**
     * Separate from itemId; equals and hashCode ignore this id.
     */
    private String id;
    private int point;
    private String name;
    private String validation;

    /**
     * Matches on itemId only. The other membership's itemId is dereferenced, so it must be
     * non-null, while a null itemId on this side simply never matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof MembershipData) {
            MembershipData mem = (MembershipData) obj;
            if (mem.getItemId().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null itemId hashes to 0, which keeps memberships that are equal under equals in the same
     * bucket.
     */
    @Override
    public int hashCode() {
        return itemId == null ? 0 : itemId.hashCode();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setPassDate(Date passDate) {
        this.passDate = passDate;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getName() {
        return name;
    }

    public String getValidation() {
        return validation;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public int getRole() {
        return role;
    }

    public String getReason() {
        return reason;
    }

    public int getPoint() {
        return point;
    }

    public Date getPassDate() {
        return passDate;
    }

    public String getParentId() {
        return parentId;
    }

    public int getItemType() {
        return itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getId() {
        return id;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getApplyDate() {
        return applyDate;
    }
}
