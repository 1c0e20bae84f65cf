package com.fenretia.www.bean;

import java.io.Serializable;

/**
 * One program (major) of a school; Serializable because School holds a list of them.
 */
@SuppressWarnings("serial")
public class Program implements Serializable {

    /**
     * There is no serialVersionUID, so changing the fields breaks older serialized copies.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
