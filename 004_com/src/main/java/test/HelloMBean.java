package test;

import java.io.Serializable;

/**
 * As per MBean Guidelines, MBean Interface name should be postfixed with MBean
 * To expose the methods in this class as MBean operations and Attributes, they
 * should follow certain patterns
 */
public interface HelloMBean extends Serializable {
    /**
     * If you have a getter and setter method in your MBean and there is no operation
     * with the method name then consider it as an Attribute(name = "Name", setter=Yes, getter=Yes)
     */
    public void setName(String name);
    /**
     * getName paired with setName makes Name a read-write attribute under the MBean naming rule.
     */
    public String getName();

    /**
     * No getter and setter in Method Name and consider this as Operation name = "sayHello"
     */
    public void sayHello();
}
