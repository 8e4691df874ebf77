/*
 * Creates and deletes region paths on a grid through the remote IUserRegionService, bound by
 * IBizExt.lookup and called over the grid's GemFire pool. The shorter overloads fill in the
 * default grid from ADFServiceContext and a disk name derived from the path. They then delegate to
 * the three-argument createPath or the two-argument deletePath.
 */
package com.draledor.adf;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.utils.LogUtil;

public class PathUtil
{

    public static final RemoteResult createPath( String regionPath )
    {
        String gridId = ADFServiceContext.defaultGrid();
        // Each '/' becomes '_', so "/sales/history" gets disk "_sales_history".
        String disk = regionPath.replace( '/', '_' );
        return createPath( gridId, regionPath, disk );
    }

    public static final RemoteResult createPath( String gridId, String regionPath )
    {
        return createPath( gridId, regionPath, regionPath.replace( '/', '_' ) );
    }

    public static final RemoteResult createPath( String gridId, String regionPath, String diskName )
    {
        IUserRegionService srv = IBizExt.lookup(IUserRegionService.class);
        DiskRequest dr = new DiskRequest();
        dr.setName( diskName );
        Pool pool = GridUtils.getGemFirePool( gridId );
        // The disk is created before the path that names it; its result is not checked, so path
        // creation is attempted either way.
        srv.createDisk( pool, dr );
        PathRequest pr = new PathRequest( regionPath, diskName );
        pr.setEnabledLucene( true );
        RemoteResult rr = srv.createPath( pool, pr );
        // Only a successful creation registers the path locally with GridUtils.addLocalPath; the
        // result is returned either way.
        if ( rr.isSuccess() )
        {
            GridUtils.addLocalPath( gridId, regionPath );
        }
        LogUtil.getCoreLog().info( "Path:{} disk:{} created:{} on grid:{}", new Object[]
        {
                regionPath, diskName, rr.isSuccess(), gridId
        } );

        return rr;
    }

    public static final RemoteResult deletePath( String regionPath )
    {
        String gridId = ADFServiceContext.defaultGrid();
        return deletePath( gridId, regionPath );
    }

    public static final RemoteResult deletePath( String gridId, String regionPath )
    {
        IUserRegionService srv =  IBizExt.lookup(IUserRegionService.class);
        Pool pool = GridUtils.getGemFirePool( gridId );
        RemoteResult result = srv.destroyPath( pool, regionPath, true );
        // The success flag and message are logged, and the same result goes back to the caller.
        LogUtil.getCoreLog().info( "Path:{} delete results :{}/{} ", new Object[]
        {
                regionPath, result.isSuccess(), result.getMessage()
        } );
        return result;
    }

}
