/*
 * Plain Serializable holder for one ranking list: its display name, the id of that name, the
 * country id and the year, all kept as strings, with getters and setters. Being Serializable, an
 * instance can travel as an Intent or Bundle extra.
 */
package com.fenretia.www.bean;

import java.io.Serializable;

/**
 * One ranking list of a region, e.g. a country's ranking of one year.
 */
@SuppressWarnings("serial")
public class SchoolRank implements Serializable {

    private String rank_name;
    private String country_id;
    private String rank_name_id;
    private String rank_year;

    public String getRank_name() {
        return rank_name;
    }

    public void setRank_name(String rank_name) {
        this.rank_name = rank_name;
    }

    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public String getRank_name_id() {
        return rank_name_id;
    }

    public void setRank_name_id(String rank_name_id) {
        this.rank_name_id = rank_name_id;
    }

    public String getRank_year() {
        return rank_year;
    }

    public void setRank_year(String rank_year) {
        this.rank_year = rank_year;
    }

}
