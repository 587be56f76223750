/*
 * Service interface resolved by ExtensionLoader; returns whether a username and password pair is
 * accepted.
 */
package com.ixvavia.platform.component.webservice.handler;

import com.ixvavia.platform.component.common.extension.SPI;

@SPI
public interface IdentityAuthentication {

    public boolean auth(String username, String password);
    
}
