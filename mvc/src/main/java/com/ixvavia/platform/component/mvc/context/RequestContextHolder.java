/*
 * Binds a RequestContext to the current thread in one of two thread-locals: a plain one, or an
 * inheritable one that child threads created afterwards also see. Setting either one clears the
 * other, so a thread holds at most one bound context. Reads try the plain holder first.
 * resetRequestAttributes clears both, so a pooled thread carries no stale context into its next
 * request.
 */
package com.ixvavia.platform.component.mvc.context;

public abstract class RequestContextHolder {
    private static final ThreadLocal<RequestContext> requestAttributesHolder = new ThreadLocal<RequestContext>();
    private static final ThreadLocal<RequestContext> inheritableRequestAttributesHolder = new InheritableThreadLocal<RequestContext>();

    public static void resetRequestAttributes() {
        requestAttributesHolder.set(null);
        inheritableRequestAttributesHolder.set(null);
    }

    public static void setRequestContext(RequestContext requestBean) {
        setRequestContext(requestBean, false);
    }

    /**
     * With inheritable true, only threads started after this call inherit the context; existing
     * child threads keep whatever they had.
     */
    public static void setRequestContext(RequestContext requestContext, boolean inheritable) {
        if (inheritable) {
            inheritableRequestAttributesHolder.set(requestContext);
            requestAttributesHolder.set(null);
        } else {
            requestAttributesHolder.set(requestContext);
            inheritableRequestAttributesHolder.set(null);
        }
    }

    public static RequestContext getRequestContext() {
        RequestContext attributes = requestAttributesHolder.get();
        if (attributes == null) {
            attributes = inheritableRequestAttributesHolder.get();
        }
        return attributes;
    }

    /**
     * Strict form of getRequestContext: throws IllegalStateException instead of returning null
     * when nothing is bound to this thread.
     */
    public static RequestContext currentRequestContext() throws IllegalStateException {
        RequestContext requestBean = getRequestContext();
        if (requestBean == null) {
            throw new IllegalStateException("No thread-bound request found!");
        }
        return requestBean;
    }

}
