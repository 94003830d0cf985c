package com.ibm.servicestation.internal.sysinfo;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.utils.BeanBuilder;
import com.ibm.servicestation.utils.Memento;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/*
 * This class represents system information. These nodes can be combined
 * into a tree and recorded into a memento.
 * 
 */
public class SysInfoNode
{
    static final String COPYRIGHT = 
    "Example Systems Confidential\n" + 
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
    "(C) Copyright Example Systems 2011, 2022";
    
    private static final String CONFIG_SUMMARY_FILENAME = "/data/SysInfo.xml";
    
    protected String pid;
    protected String property;
    
    protected String name;
    private List<SysInfoNode> nodes;
    
    protected SysInfoNode  parent;

    /**
     * Load the node tree from the default definition file
     * 
     * @return the root node
     * @throws IOException if there was a problem reading the definition file
     * @throws SAXException if there was a problem parsing the definition file
     */
    public static SysInfoNode load() throws IOException, SAXException {
    	return load(CONFIG_SUMMARY_FILENAME);
    }
    
    /**
     * Load the node tree from the specified definition file
     * 
     * @param file the definition file within the bundle
     * @return the root node
     * @throws IOException if there was a problem reading the definition file
     * @throws SAXException if there was a problem parsing the definition file
     */
    public static SysInfoNode load(String file) throws IOException, SAXException {
    	BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(), file);
        SysInfoNode bean = new  SysInfoNode();
        bb.buildBean(bean);
        return bean;
    }
    

    /**
     * Add a sub node to this node
     * 
     * @param node the sub-node
     */
    public void addNode(SysInfoNode node) {
        if (nodes == null)
            nodes = new ArrayList<SysInfoNode>();
        nodes.add(node);
        node.setParent(this);
    }
    
    /**
     * Create a sub-node
     */
    public SysInfoNode createNode() {
        return new SysInfoNode();
    }
    
    /**
     * Get the name of the node
     * @return returns the name of the node
     */
    public String getName() {
        return name;
    }
    
    public SysInfoNode getParent() {
    	return parent;
    }
    
    public String getPid() {
        return pid;
    }
    
    public String getProperty() {
    	return property;
    }
    
    /**
     * Obtain the value of the node. Sub-classes override this to supply
     * a value.
     * 
     * @return the value of the node
     */
    public Object getValue() {
        return null;
    }
    
    /**
     * Record this node's information in the specified memento, and all
     * sub-nodes
     * 
     * @param memento the parent for node information
     */
    public void record(Memento memento) {
        if (nodes == null) {
            if (name == null)
                return;
            Object value = getValue();
            if (value != null)
                memento.createChild(name, value.toString());

        } else {
            if (name != null)
                memento = memento.createChild(name);

            // add mementos for all sub-nodes
            for (SysInfoNode node : nodes) {
                node.record(memento);
            }
        }
    }
    
    /**
     * Set the name of the node
     * @param name the node name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Set the parent of this node
     * @param parent the parent of this node
     */
    public void setParent(SysInfoNode parent) {
    	this.parent = parent;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
    
    /**
     * Set the property of the node
     * @param property the property
     */
    public void setProperty(String property) {
    	this.property = property;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SysInfoNode [name=");
		builder.append(name);
		builder.append(", pid=");
		builder.append(pid);
		builder.append(", property=");
		builder.append(property);
		builder.append("]");
		return builder.toString();
	}
}
