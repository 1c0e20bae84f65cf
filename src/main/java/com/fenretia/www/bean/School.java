/*
 * Serializable data holder for one school: names, country, intro, logo, an id, ranking text, a
 * button status and title, and a list of programs. Each field has a plain getter and setter with a
 * final parameter. Every value except the program list is a String, with no parsing or validation.
 */
package com.fenretia.www.bean;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings({"ALL", "serial"})
public class School implements Serializable {

    private String button_status;
    private String button_title;
    // rank and school_rank_value are separate String fields, and nothing here links or converts
    // one to the other.
    private String rank;
    private String school_cname;
    private String school_country;
    private String school_ename;
    private String school_intro;
    private String school_logo;
    private String school_nid;
    private String school_short_description;
    private String school_rank_value;
    // The setter keeps the caller's list reference itself, so later changes to that list show
    // through getPrograms, and a null stays null.
    private List<Program> programs;

    public String getSchool_cname() {
        return school_cname;
    }

    public void setSchool_cname(final String school_cname) {
        this.school_cname = school_cname;
    }

    public String getSchool_country() {
        return school_country;
    }

    public void setSchool_country(final String school_country) {
        this.school_country = school_country;
    }

    public String getSchool_ename() {
        return school_ename;
    }

    public void setSchool_ename(final String school_ename) {
        this.school_ename = school_ename;
    }

    public String getSchool_intro() {
        return school_intro;
    }

    public void setSchool_intro(final String school_intro) {
        this.school_intro = school_intro;
    }

    public String getSchool_logo() {
        return school_logo;
    }

    public void setSchool_logo(final String school_logo) {
        this.school_logo = school_logo;
    }

    public String getSchool_nid() {
        return school_nid;
    }

    public void setSchool_nid(final String school_nid) {
        this.school_nid = school_nid;
    }

    public String getButton_status() {
        return button_status;
    }

    public void setButton_status(final String button_status) {
        this.button_status = button_status;
    }

    public String getButton_title() {
        return button_title;
    }

    public void setButton_title(final String button_title) {
        this.button_title = button_title;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(final String rank) {
        this.rank = rank;
    }

    public String getSchool_short_description() {
        return school_short_description;
    }

    public void setSchool_short_description(final String school_short_description) {
        this.school_short_description = school_short_description;
    }

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(final List<Program> programs) {
        this.programs = programs;
    }

    public String getSchool_rank_value() {
        return school_rank_value;
    }

    public void setSchool_rank_value(final String school_rank_value) {
        this.school_rank_value = school_rank_value;
    }
}
