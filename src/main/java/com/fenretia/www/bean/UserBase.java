/*
 * Holds the logged-in user's profile as eight string fields with getters and setters. The setters
 * accept null, so the empty-string defaults last only until something writes null into a field; a
 * parser or caller that does so brings back null for that getter.
 */
package com.fenretia.www.bean;

/**
 * Profile of the logged-in user. Fields default to "" because callers call equals on them unchecked.
 */
public class UserBase {

    /**
     * Every field starts as "", so a freshly constructed instance returns "" from each getter.
     */
    private String uid = "";
    private String icon = "";
    private String fullname = "";
    private String high_school_level = "";
    private String telephone = "";
    private String email = "";
    private String sex = "";
    private String grade = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getHigh_school_level() {
        return high_school_level;
    }

    public void setHigh_school_level(String high_school_level) {
        this.high_school_level = high_school_level;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

}
