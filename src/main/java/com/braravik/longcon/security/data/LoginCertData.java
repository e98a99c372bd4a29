/*
 * Plain bean for the four string fields of a service login, read and written by getters and
 * setters with no checks; it implements the shared Data type.
 */
package com.braravik.longcon.security.data;

import com.braravik.common.dao.Data;

/**
 * Login of a user at an external service, one row of SERVICEAGENT.
 */
public class LoginCertData implements Data {

    /**
     * Fixed, so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 5825032590065441476L;
    private String serviceid;
    private String userid;
    private String username;
    private String password;

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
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
}
