/*
 * Adapts a User to the NodeWrapper type. The constructor gives the same object to NodeWrapper and
 * stores it as a User. Username, common name, area, password and question checks, ID, type, points
 * and dates then go to that object, and so do equals, hashCode and toString.
 */
package com.braravik.longcon.security;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.NodeWrapper;

import java.util.Date;

public class UserWrapper extends NodeWrapper implements User {
    private static final long serialVersionUID = 4452661073326354136L;
    /**
     * The same object given to the NodeWrapper superclass, held here as a User so the User methods
     * below can call it directly.
     */
    protected User user;


    /**
     * NodeWrapper and this field refer to the one instance passed in, so both sides work on the
     * same state.
     */
    public UserWrapper(User user) {
        super(user);
        this.user = user;
    }

    /**
     * Returns the stored reference itself, so changes made through it are seen through this
     * wrapper as well.
     */
    public User getUser() {
        return user;
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public void setCommonname(String name) {
        user.setCommonname(name);
    }

    @Override
    public Node getArea() {
        return user.getArea();
    }

    @Override
    public void setArea(Node region) {
        user.setArea(region);
    }

    @Override
    public void changePassword(String newPassword) {
        user.changePassword(newPassword);
    }

    @Override
    public boolean checkPassword(String password) {
        return user.checkPassword(password);
    }

    @Override
    public boolean checkQuestion(String question, String answer) {
        return user.checkQuestion(question, answer);
    }

    @Override
    public boolean equals(Object another) {
        return user.equals(another);
    }

    @Override
    public String toString() {
        return user.toString();
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String getCommonname() {
        return user.getCommonname();
    }

    @Override
    public String getID() {
        return user.getID();
    }

    @Override
    public Date getRegisterDate() {
        return user.getRegisterDate();
    }

    @Override
    public Date getLastModifiedDate() {
        return user.getLastModifiedDate();
    }

    @Override
    public int getType() {
        return user.getType();
    }

    @Override
    public int getPoints() {
        return user.getPoints();
    }

    @Override
    public void addPoints(int points) {
        user.addPoints(points);
    }

    @Override
    public void setPoints(int points) {
        user.setPoints(points);
    }

    @Override
    public void setExpiringDate(Date expiringDate) {
    }

    @Override
    public Date getExpiringDate() {
        return null;
    }

    public String getPassword() {
        return user.getPassword();
    }

    /**
     * isOrganization and isUser come from PassportIdentity, and they report the wrapped user's
     * answer rather than a value fixed by this class.
     */
    public boolean isOrganization() {
        return user.isOrganization();
    }

    public boolean isUser() {
        return user.isUser();
    }


    public int getNodeType(String defid) {
        return 1;
    }

    public NodeIterator<Node> getAllNodes(String defid) {
        return null;
    }


}
