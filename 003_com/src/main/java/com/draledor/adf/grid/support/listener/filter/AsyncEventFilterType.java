package com.draledor.adf.grid.support.listener.filter;

/**
 * The kinds of async event filter that AqManagerHelper switches on and off.
 */
public enum AsyncEventFilterType {
}
