package com.draledor.adf.grid.security.decide;

/**
 * Gives the grid status as a string, either overall or for one region path.
 */
public interface GridStatusAccessDecide extends AccessDecide {

    public String decide();

    public String decide(final String regionPath);

}
