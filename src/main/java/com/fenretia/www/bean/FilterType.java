package com.fenretia.www.bean;

import java.io.Serializable;

/**
 * A (code, label) pair: as a filter entry type_name is the field and type_value the chosen code; as
 * an option type_name is the code and type_value the label.
 */
@SuppressWarnings("serial")
public class FilterType implements Serializable {

    /**
     * There is no serialVersionUID, so any change to these fields makes older serialized copies
     * unreadable.
     */
    private String type_name;
    private String type_value;

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getType_value() {
        return type_value;
    }

    public void setType_value(String type_value) {
        this.type_value = type_value;
    }

}
