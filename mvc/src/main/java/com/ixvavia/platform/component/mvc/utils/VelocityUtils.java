package com.ixvavia.platform.component.mvc.utils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Evaluates response URLs, messages and scripts as Velocity templates over the action's exported
 * values, e.g. "/user/${id}.html" with id=7 gives "/user/7.html".
 */
public class VelocityUtils {

	private static VelocityEngine engine;

	private static synchronized VelocityEngine getEngine() {
		if (engine == null) {
			VelocityEngine velocityEngine = new VelocityEngine();
			velocityEngine.init();
			engine = velocityEngine;
		}
		return engine;
	}

	/**
	 * A null context evaluates the template over no values; a null template gives null.
	 */
	public static String evaluate(String template, Map<String, Object> context) {
		if (template == null) {
			return null;
		}
		VelocityContext velocityContext = context == null ? new VelocityContext()
				: new VelocityContext(context);
		StringWriter writer = new StringWriter();
		getEngine().evaluate(velocityContext, writer, VelocityUtils.class.getSimpleName(), template);
		return writer.toString();
	}
}
