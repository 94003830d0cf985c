package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.utils.Memento;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider that records a fixed list of property name/value pairs
 * for each of its PIDs.
 */
public class StaticProvider extends BackupProvider {
    /**
     * Copyright.
     */
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /**
     * A name/value pair. The value is stored as text through String.valueOf.
     */
    public static class Attribute {
        private String name;
        private Object value;

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * The attributes to record
     */
    private List<Attribute> attributes = new ArrayList<Attribute>();

    /**
     * Create a new attribute.
     *
     * @return the new attribute
     */
    public Attribute createAttribute() {
        return new Attribute();
    }

    /*
     * Record every attribute as a property child of a memento for each PID.
     */
    @Override
    public void record(Memento memento) {


        // One child is written per PID, and each holds every attribute. With no PIDs, nothing is
        // recorded.
        for (String pid : getPids()) {

            Memento m = memento.createChild(getElementName());
            m.setString("pid", pid);

            for (Attribute attr : attributes) {
                Memento p = m.createChild("property");
                p.setString("name", attr.name);
                // A null value gives a property with a name but no text. Other values become text,
                // for example Integer 5 becomes "5".
                if (attr.value != null) {
                    p.setText(String.valueOf(attr.value));
                }
            }
        }

    }

    /**
     * Add an attribute; attributes without a name are ignored.
     *
     * @param attr the attribute to add
     */
    public void addAttribute(Attribute attr) {
        // Attributes without a name are dropped, and duplicate names are kept. A null attr throws
        // NullPointerException here.
        if (attr.name != null) {
            attributes.add(attr);
        }
    }



}
