/*
 * Writes the stored username and password into a new SOAP header on outgoing client messages, as
 * an AuthenticationToken with Username and Password children, the shape AuthenticationHandler
 * reads. The constructor fixes the credentials and places the handler in the POST_INVOKE phase.
 */
package com.ixvavia.platform.component.webservice.handler;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.handler.Phase;
import org.codehaus.xfire.util.dom.DOMOutHandler;
import org.jdom.Element;

public class ClientAuthenticationHandler extends AbstractHandler {

    private String username;

    private String password;

    public ClientAuthenticationHandler(String username, String password) {
        this.username = username;
        this.password = password;
        // the header must be in place before a DOMOutHandler (WS-Security) writes the message
        setPhase(Phase.POST_INVOKE);
        before(DOMOutHandler.class.getName());
    }

    /**
     * 权限认证<br/>
     * {@inheritDoc}
     */
    public void invoke(MessageContext context) throws Exception {

        Element headElement = new Element("Header");
        // The header is attached before its children are built; the children added below still
        // reach the message because the same element object is held.
        context.getOutMessage().setHeader(headElement);

        // 父元素
        Element tokenElement = new Element("AuthenticationToken");

        Element usernameElement = new Element("Username");
        Element passwordElement = new Element("Password");

        usernameElement.addContent(username);
        passwordElement.addContent(password);

        tokenElement.addContent(usernameElement);
        tokenElement.addContent(passwordElement);

        headElement.addContent(tokenElement);
    }
}
