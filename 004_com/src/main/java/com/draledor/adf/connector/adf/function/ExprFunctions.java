/*
 * Empty class with no members, holding no state or behavior.
 */
package com.draledor.adf.connector.adf.function;

public class ExprFunctions {
}
