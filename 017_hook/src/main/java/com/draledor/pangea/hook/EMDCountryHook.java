/*
 * Declares an empty public class in the hook package, with no fields, constructors or methods.
 */
package com.draledor.pangea.hook;

public class EMDCountryHook {

}
