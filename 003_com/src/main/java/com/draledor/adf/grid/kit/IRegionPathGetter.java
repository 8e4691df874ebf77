package com.draledor.adf.grid.kit;

/**
 * Region path lookup register; KitHelper registers the pool implementation under this type.
 */
public interface IRegionPathGetter {

}
