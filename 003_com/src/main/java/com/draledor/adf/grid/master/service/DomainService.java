/*
 * Spring component that inherits every host-region helper and adds nothing.
 */
package com.draledor.adf.grid.master.service;

import org.springframework.stereotype.Component;

@Component
public class DomainService extends AbstractHostService {

}
