/*
 * Records one transfer, tied to a membership by membershipID: its date, point amount, state, item
 * name and code, a pkid and a pay_type. All fields are plain get/set values with no checks. Equals
 * and hashCode are not overridden, so instances compare by identity.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

import java.util.Date;

public class TransferData implements Data {

    private static final long serialVersionUID = -3828748441998487205L;
    private Date transferDate;
    /**
     * points, state and pay_type are ints that default to 0 until set, so an unset record cannot
     * be told apart from one explicitly set to 0.
     */
    private int points;
    private String membershipID;
    private int state;
    private String itemName;
    private String itemCode;
    private String pkid;
    private int pay_type;

    public Date getTransferDate() {
        return transferDate;
    }

    public int getPoints() {
        return points;
    }

    public String getMembershipID() {
        return membershipID;
    }

    public int getState() {
        return state;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getPkid() {
        return pkid;
    }

    public int getPay_type() {
        return pay_type;
    }

    public void setTransferDate(Date transferDate) {
        this.transferDate = transferDate;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setMembershipID(String membershipID) {
        this.membershipID = membershipID;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    public void setPay_type(int pay_type) {
        this.pay_type = pay_type;
    }
}
