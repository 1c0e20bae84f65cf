/*
 * Holds a report's id and title as strings with getters and setters; both are null until set.
 */
package com.fenretia.www.bean;

/**
 * One saved school-selection report of the user.
 */
public class Report {

    private String report_id;
    private String report_title;

    public String getReport_id() {
        return report_id;
    }

    public void setReport_id(String report_id) {
        this.report_id = report_id;
    }

    public String getReport_title() {
        return report_title;
    }

    public void setReport_title(String report_title) {
        this.report_title = report_title;
    }

}
