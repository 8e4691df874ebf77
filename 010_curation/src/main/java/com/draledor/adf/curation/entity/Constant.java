/*
 * Declares two shared counters and the dotted property-key strings used to look up settings such
 * as storage path, encoding, script options, jar name and library path.
 */
package com.draledor.adf.curation.entity;

import java.util.concurrent.atomic.AtomicInteger;

public interface Constant {

    /**
     * Interface fields are implicitly static and final, so this one counter, starting at zero, is
     * shared by every user of the interface. Its atomic increments give distinct values across
     * threads.
     */
    public static final AtomicInteger ATOMIC_INTEGER = new AtomicInteger(0);
    
    public static final AtomicInteger ATOMIC_INTEGER_PARAMETER = new AtomicInteger(0);

    public static final String FILE_STORAGE_PATH = "file.storage.path";

    public static final String FILE_ENCODING = "file.encoding";

    public static final String CODE_FORMATER = "code.formater";

    public static final String PROJECT_NAME = "project.name";

    public static final String GENERATE_JAR = "generate.jar";

    public static final String GENERATE_SCRIPT = "generate.script";

    public static final String SCRIPT_NODE = "script.node";

    public static final String SCRIPT_PARTITION = "script.partition";

    public static final String SCRIPT_LAUNCHERCOMMAND = "script.launcherCommand";

    public static final String SCRIPT_WAITJOBDONE = "script.waitJobDone";

    public static final String SCRIPT_MODULE = "script.module";
    
    public static final String JAR_NAME = "jar.name";
    
    public static final String GO_PROJECT = "go.project";
    
    public static final String GO_PROJECT_PATH = "go.project.path";
    
    public static final String LIB_PATH = "lib.path";

}
