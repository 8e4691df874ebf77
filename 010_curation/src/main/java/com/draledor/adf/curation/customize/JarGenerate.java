package com.draledor.adf.curation.customize;

/**
 * hookJar is null or empty when no hook jar was among the arguments.
 */
public interface JarGenerate {
    /**
     * JAR生成
     * @param hookJar
     * @return
     */
    boolean jarGenerate(String hookJar);
}
