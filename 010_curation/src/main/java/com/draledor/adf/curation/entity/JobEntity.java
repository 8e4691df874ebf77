/*
 * Holds one job's launch settings as public string fields with getters and setters, plus a
 * string-to-string name map. Several fields carry defaults that remain until a setter replaces
 * them. Only the module setter refuses empty input.
 */
package com.draledor.adf.curation.entity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JobEntity {
    public String project;
    /**
     * The defaults are module triggerCeModule, date pattern yyyy-MM-dd and makeUnique as the
     * string "true". launcherCommand starts empty, while the other unset fields start null.
     */
    public String module="triggerCeModule";
    public String dateFormat="yyyy-MM-dd";
    public String makeUnique="true";
    public String xml;
    public String jarName;
    public String computingNode;
    public String launcherCommand="";
    public String partition;
    public String waitJobDone;
    /**
     * Package-private, unlike the public fields, so outside the package it is reached only through
     * its getter and setter, which hand over the map itself.
     */
    Map<String,String> nameMap=new HashMap<String,String>();
    public String getProject() {
        return project;
    }
    public void setProject(String project) {
        this.project = project;
    }
    public String getModule() {
        return module;
    }
    public void setModule(String module) {
        // Null or empty input is ignored, keeping the current module (triggerCeModule by default).
        // A blank string such as a space is still accepted, since isNotEmpty does not trim.
        if(StringUtils.isNotEmpty(module)){
        this.module = module;
        }
    }
    public String getDateFormat() {
        return dateFormat;
    }
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
    public String getMakeUnique() {
        return makeUnique;
    }
    public void setMakeUnique(String makeUnique) {
        this.makeUnique = makeUnique;
    }
    public String getXml() {
        return xml;
    }
    public void setXml(String xml) {
        this.xml = xml;
    }
    public String getJarName() {
        return jarName;
    }
    public void setJarName(String jarName) {
        this.jarName = jarName;
    }
    public String getComputingNode() {
        return computingNode;
    }
    public void setComputingNode(String computingNode) {
        this.computingNode = computingNode;
    }
    public String getLauncherCommand() {
        return launcherCommand;
    }
    public void setLauncherCommand(String launcherCommand) {
        this.launcherCommand = launcherCommand;
    }
    public String getPartition() {
        return partition;
    }
    public void setPartition(String partition) {
        this.partition = partition;
    }
    public String getWaitJobDone() {
        return waitJobDone;
    }
    public void setWaitJobDone(String waitJobDone) {
        this.waitJobDone = waitJobDone;
    }
    public Map<String, String> getNameMap() {
        return nameMap;
    }
    public void setNameMap(Map<String, String> nameMap) {
        this.nameMap = nameMap;
    }
    
    
}
