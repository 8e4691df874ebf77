/*
 * Declares an empty class with no fields or methods.
 */
package com.draledor.adf.curation.mgm;

public class CurationRestServer {

}
