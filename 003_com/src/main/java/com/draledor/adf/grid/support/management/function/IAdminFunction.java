package com.draledor.adf.grid.support.management.function;

public interface IAdminFunction< T, R >{

    /**
     * Execute function
     */
    R execFunc(T param);

    /**
     * Return Service ID, id prefix with Admin
     */
    String getId();

}
