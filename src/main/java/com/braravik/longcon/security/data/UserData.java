/*
 * Plain bean holding the columns of one user record: identity and login strings, account dates and
 * four int flags. It has no logic; PassportPrincipalImpl reads it, on first use, to answer user
 * questions, and updates its common name and password after writing them.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

import java.util.Date;

/**
 * User record, one row of USERS.
 */
public class UserData implements Data {

    private static final long serialVersionUID = 8162568631007868771L;
    private String id;
    /**
     * PassportPrincipalImpl looks up password question and answer by this name, not by the ID.
     */
    private String username;
    /**
     * Compared with String.equals in PassportPrincipalImpl.checkPassword, so it is matched exactly
     * as stored.
     */
    private String password;
    private String email;
    private String commonname;
    /**
     * Read as the register date and the last modified date of a user principal.
     */
    private Date createDate;
    /**
     * Dates are held and returned by reference, so changing a returned Date changes this record.
     */
    private Date updateDate;
    private Date birthday;
    private Date lastLoginDate;
    /**
     * Unset int fields stay 0.
     */
    private int isopen;
    private int gender;
    private int openview;
    private int openwrite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCommonname() {
        return commonname;
    }

    public void setCommonname(String commonname) {
        this.commonname = commonname;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public int getIsopen() {
        return isopen;
    }

    public void setIsopen(int isopen) {
        this.isopen = isopen;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getOpenview() {
        return openview;
    }

    public void setOpenview(int openview) {
        this.openview = openview;
    }

    public int getOpenwrite() {
        return openwrite;
    }

    public void setOpenwrite(int openwrite) {
        this.openwrite = openwrite;
    }
}
