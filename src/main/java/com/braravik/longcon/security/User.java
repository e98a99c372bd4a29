/*
 * Declares a user that is both a PassportIdentity and a repository Node. On top of those it adds a
 * username, a settable common name and area, password change, read and check, a
 * question-and-answer check, a points balance that can be set or added to, and expiry, register
 * and last-modified dates.
 */
package com.braravik.longcon.security;

import com.braravik.longcon.repository.Node;

import java.util.Date;

public interface User extends PassportIdentity,Node {
    String getUsername();

    void setCommonname(String name);

    Node getArea();

    void setArea(Node area);

    void changePassword(String newPassword);

    boolean checkPassword(String password);

    boolean checkQuestion(String question, String answer);

    int getPoints();

    void addPoints(int points);

    void setPoints(int points);

    void setExpiringDate(Date date);

    Date getExpiringDate();

    Date getRegisterDate();

    Date getLastModifiedDate();

    String getPassword();
}
