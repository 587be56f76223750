package com.ixvavia.platform.component.webservice.handler;

import com.ixvavia.platform.component.common.extension.Activate;

@Activate
public class DefaultIdentityAuthentication implements IdentityAuthentication {

    @Override
    public boolean auth(String username, String password) {
        return true;
    }

}
