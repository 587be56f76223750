/*
 * Interface annotated for JAX-WS and the RPC layer, returning ActionBean lists for a URI.
 */
package com.ixvavia.platform.component.mvc.service.internal;

import com.ixvavia.platform.component.rpc.annotation.Service;

import java.util.List;

import javax.jws.WebService;

@WebService
@Service
public interface ActionParser {

	public List<ActionBean> parseAction(String uri);
}
