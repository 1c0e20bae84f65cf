/*
 * Holds six score fields, named for GPA, rank, TOEFL, SAT, IELTS and ACT, as Strings behind plain
 * getters and setters.
 */
package com.fenretia.www.bean;

public class UserScore {

    /**
     * No value is parsed or range-checked. An empty or non-numeric score is stored exactly as
     * given, and any number handling is left to the caller.
     */
    private String school_gpa;
    private String school_rank;
    private String school_toefl;
    private String school_sat;
    private String school_ielts ;
    private String school_act;

    public String getSchool_rank() {
        return school_rank;
    }

    public void setSchool_rank(String school_rank) {
        this.school_rank = school_rank;
    }

    public String getSchool_gpa() {
        return school_gpa;
    }

    public void setSchool_gpa(String school_gpa) {
        this.school_gpa = school_gpa;
    }

    public String getSchool_toefl() {
        return school_toefl;
    }

    public void setSchool_toefl(String school_toefl) {
        this.school_toefl = school_toefl;
    }

    public String getSchool_sat() {
        return school_sat;
    }

    public void setSchool_sat(String school_sat) {
        this.school_sat = school_sat;
    }

    public String getSchool_ielts() {
        return school_ielts;
    }

    public void setSchool_ielts(String school_ielts) {
        this.school_ielts = school_ielts;
    }

    public String getSchool_act() {
        return school_act;
    }

    public void setSchool_act(String school_act) {
        this.school_act = school_act;
    }

}
