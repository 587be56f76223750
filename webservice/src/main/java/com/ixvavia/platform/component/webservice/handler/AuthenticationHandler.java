/*
 * Checks the credentials on incoming XFire SOAP requests. The message header must hold an
 * AuthenticationToken element whose Username and Password children are passed to the default
 * IdentityAuthentication extension. A missing header, a missing token or rejected credentials each
 * end the call with a sender-side XFireFault that carries a localized message.
 */
package com.ixvavia.platform.component.webservice.handler;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.webservice.Messages;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.handler.AbstractHandler;
import org.jdom.Element;

public class AuthenticationHandler extends AbstractHandler {

    /**
     * 权限认证<br/>
     * {@inheritDoc}
     */
    public void invoke(MessageContext context) throws Exception {

        if (context.getInMessage().getHeader() == null) {
            throw new XFireFault(Messages.getMessage("component.webservice.INVOKE_NO_HEAD"), XFireFault.SENDER);
        }

        Element headElement = context.getInMessage().getHeader();
        Element tokenElement = headElement.getChild("AuthenticationToken");
        if (tokenElement == null) {
            throw new XFireFault(Messages.getMessage("component.webservice.INVOKE_NO_TOKEN"), XFireFault.SENDER);
        }

        String username = tokenElement.getChild("Username").getValue();
        String password = tokenElement.getChild("Password").getValue();
        System.out.println("Username=" + username);

        // The checker is looked up through the extension loader inside each invoke, so whichever
        // implementation is registered as default decides acceptance.
        IdentityAuthentication auth = ExtensionLoader.getExtensionLoader(IdentityAuthentication.class).getDefaultExtension();

        boolean validation = auth.auth(username, password);
        if (!validation) {
            throw new XFireFault(Messages.getMessage("component.webservice.INVOKE_INVALIDATION"), XFireFault.SENDER);
        }
    }
}
