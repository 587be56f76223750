package com.ixvavia.platform.component.webservice.handler;

import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.common.extension.Activate;

/**
 * Accepts the account set in com.ixvavia.platform.component.webservice.username and .password;
 * with no account set, every call is refused.
 */
@Activate
public class DefaultIdentityAuthentication implements IdentityAuthentication {

    @Override
    public boolean auth(String username, String password) {
        String user = PropertyResourceConfigurer.getInstance().getProperty("com.ixvavia.platform.component.webservice.username");
        String pass = PropertyResourceConfigurer.getInstance().getProperty("com.ixvavia.platform.component.webservice.password");
        return user != null && pass != null && user.equals(username) && pass.equals(password);
    }

}
