/*
 * Describes one group as a mutable bean: name, type, owning organization, creator, register date,
 * website and the root, system, open and workflow values. Identity rests on the id field alone,
 * which drives both equals and hashCode, while toString prints only the id and name. Getters and
 * setters copy values in and out with no checks, so any field may stay null or zero until it is
 * set.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

import java.util.Date;

public class GroupData implements Data {

    private static final long serialVersionUID = 477394835163386020L;
    private String id;
    private String groupName;
    private String type;
    private String organizationId;
    private Date registerDate;
    private String creatorId;
    private String description;
    private String website;
    private int system;

    public String getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getType() {
        return type;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public int getSystem() {
        return system;
    }

    public String getOpen() {
        return open;
    }

    public boolean isRoot() {
        return root;
    }

    public String getWorkflow() {
        return workflow;
    }

    public int getDefaultPeriod() {
        return defaultPeriod;
    }

    public int getItemType() {
        return itemType;
    }
    /**
     * These fields are declared after the getters that read them, which Java allows; they behave
     * like the fields above.
     */
    private String open;
    private boolean root;
    private String workflow;
    private int defaultPeriod;
    private int itemType;

    public void setId(String id) {
        this.id = id;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the same organizationId field that getOrganizationId reads, even though the setter's
     * name differs.
     */
    public void setOrgId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    public void setDefaultPeriod(int defaultPeriod) {
        this.defaultPeriod = defaultPeriod;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public String toString() {
        // For id g1 and name Dev this builds Group(id=g1,groupName=Dev); a null field prints as
        // the text null.
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuilder("Group(id=").append(id).append(",").toString());
        buffer.append(new StringBuilder("groupName=").append(groupName).append(")").toString());
        return buffer.toString();
    }

    /**
     * Groups are equal when their ids match, regardless of any other field. The other group's id
     * is read directly, so it must be set before comparing.
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof GroupData) {
            GroupData another = (GroupData) obj;
            return another.id.equals(id);
        }
        return false;
    }

    /**
     * Keyed on id to agree with equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
