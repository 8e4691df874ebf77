package com.draledor.adf;

import com.draledor.adf.config.annotations.EnableADF;

/**
 * Launcher configuration 
 *
 */
@EnableADF
public class LauncherConfigure {

}
