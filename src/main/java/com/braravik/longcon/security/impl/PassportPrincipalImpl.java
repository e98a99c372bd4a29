/*
 * Wraps a repository node as a user or organization principal, with account fields read from the
 * user or organization table through the security manager's DAO factory. load runs once, reading
 * the user row first and the organization row only when there is no user. Every getter calls it
 * before use. Common name and password changes are written to the user table and then mirrored in
 * the cached row. Area, points and expiry are not supported and always throw.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeWrapper;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.PassportPrincipal;
import com.braravik.longcon.security.dao.OrganizationDao;
import com.braravik.longcon.security.dao.UserDao;
import com.braravik.longcon.security.data.OrganizationData;
import com.braravik.longcon.security.data.UserData;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.sql.SQLException;
import java.util.Date;

/**
 * A user or organization node. It is a user if USERS holds its ID and an organization otherwise;
 * its account fields come from USERS or ORGANIZATION, read on first use. Its name is its ID.
 */
public class PassportPrincipalImpl extends NodeWrapper implements PassportPrincipal {

    private static final long serialVersionUID = 3619284810536612937L;

    private SecurityManagerExt securityManager;

    /**
     * Set only after a successful read, so an SQLException leaves it false and the next call reads
     * again.
     */
    private boolean loaded;

    private UserData user;

    private OrganizationData organization;

    public PassportPrincipalImpl(Node node, SecurityManagerExt securityManager) {
        super(node);
        this.securityManager = securityManager;
    }

    /**
     * Reads the USERS row, or the ORGANIZATION row when there is no user of this ID.
     */
    private void load() {
        if (loaded) {
            return;
        }
        DaoFactory factory = securityManager.getDaoFactory();
        try {
            factory.open();
            // With neither row found, both fields stay null: getType reports an organization and
            // the other getters return null.
            user = ((UserDao) factory.getDao(UserDao.class)).findByPrimaryKey(getID());
            if (user == null) {
                organization = ((OrganizationDao) factory.getDao(OrganizationDao.class)).findByPrimaryKey(getID());
            }
            // Set inside try, after both reads succeed.
            loaded = true;
        } catch (SQLException e) {
            factory.rollback();
            throw new JdbcException(e);
        } finally {
            // The factory is closed whether the reads succeed or fail.
            factory.close();
        }
    }

    /**
     * Nodes of a principal resolve principals through the security manager's repository.
     */
    @Override
    public Repository getRepository() {
        // The security manager's repository is returned, not the wrapped node's.
        return securityManager.getRepository();
    }

    public int getType() {
        load();
        // Any principal without a user row counts as an organization, even with no organization
        // row.
        return user != null ? USER : ORGANIZATION;
    }

    public boolean isUser() {
        return getType() == USER;
    }

    public boolean isOrganization() {
        return getType() == ORGANIZATION;
    }

    public String getCommonname() {
        load();
        if (user != null) {
            return user.getCommonname();
        }
        return organization == null ? null : organization.getEnterpriseName();
    }

    /**
     * Stores a user's common name; not supported for an organization, as is changePassword.
     */
    public void setCommonname(String name) {
        load();
        if (user == null) {
            throw new UnsupportedOperationException();
        }
        DaoFactory factory = securityManager.getDaoFactory();
        try {
            factory.open();
            ((UserDao) factory.getDao(UserDao.class)).updateAttribute(getID(), "commonname", name);
            // The cached row is updated only after the write returns, so a failed write leaves the
            // old name in place.
            user.setCommonname(name);
        } catch (SQLException e) {
            factory.rollback();
            throw new JdbcException(e);
        } finally {
            factory.close();
        }
    }

    public String getUsername() {
        load();
        return user == null ? null : user.getUsername();
    }

    public String getPassword() {
        load();
        return user == null ? null : user.getPassword();
    }

    public boolean checkPassword(String password) {
        load();
        // An exact String.equals match; a null stored password never matches, and neither does a
        // null argument.
        return user != null && user.getPassword() != null && user.getPassword().equals(password);
    }

    public void changePassword(String newPassword) {
        load();
        if (user == null) {
            throw new UnsupportedOperationException();
        }
        DaoFactory factory = securityManager.getDaoFactory();
        try {
            factory.open();
            ((UserDao) factory.getDao(UserDao.class)).updatePassword(getID(), newPassword);
            // As with the common name, the cached password changes only after the database write
            // returns.
            user.setPassword(newPassword);
        } catch (SQLException e) {
            factory.rollback();
            throw new JdbcException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * True if the user's password question and answer are these; false for an organization.
     */
    public boolean checkQuestion(String question, String answer) {
        load();
        if (user == null) {
            return false;
        }
        DaoFactory factory = securityManager.getDaoFactory();
        try {
            factory.open();
            // Looked up by the user's name with the question and answer; any row found counts as a
            // match.
            return ((UserDao) factory.getDao(UserDao.class))
                    .findByPwdQuestionAndPwdAnswer(user.getUsername(), question, answer) != null;
        } catch (SQLException e) {
            factory.rollback();
            throw new JdbcException(e);
        } finally {
            factory.close();
        }
    }

    public Date getRegisterDate() {
        load();
        if (user != null) {
            return user.getCreateDate();
        }
        // For an organization the creation time of its row is used.
        return organization == null ? null : organization.getCreateTime();
    }

    public Date getLastModifiedDate() {
        load();
        if (user != null) {
            return user.getUpdateDate();
        }
        return organization == null ? null : organization.getUpdateDate();
    }

    /**
     * Not supported: no table keeps an area for a principal.
     */
    public Node getArea() {
        // Always throws, as do setArea and the points and expiry methods below.
        throw new UnsupportedOperationException();
    }

    public void setArea(Node area) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported: points and expiry dates are kept per membership (see Membership).
     */
    public int getPoints() {
        throw new UnsupportedOperationException();
    }

    public void addPoints(int points) {
        throw new UnsupportedOperationException();
    }

    public void setPoints(int points) {
        throw new UnsupportedOperationException();
    }

    public void setExpiringDate(Date date) {
        throw new UnsupportedOperationException();
    }

    public Date getExpiringDate() {
        throw new UnsupportedOperationException();
    }
}
