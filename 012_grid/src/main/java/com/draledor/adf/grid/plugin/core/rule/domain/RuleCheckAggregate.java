/*
 * Declares an empty class with no fields or methods.
 */
package com.draledor.adf.grid.plugin.core.rule.domain;

public class RuleCheckAggregate {
}
