/*
 * Unchecked exception for management failures whose message may carry placeholder arguments:
 * getMessage returns the stored message passed through StringUtils.format with params, as
 * ObjectNameFactory does with "[BeanName={0}] form is wrong!". Constructors without params leave
 * an empty array.
 */
package com.ixvavia.platform.component.cluster.managent;

import com.ixvavia.platform.component.common.utils.StringUtils;

/**
 * 管理框架抛出的异常
 * 
 */
public class ManagementRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 8273161353086008349L;

    Object[] params = new Object[] {};

    public ManagementRuntimeException(String msg) {
        super(msg);
    }

    public ManagementRuntimeException(String msg, Object[] params) {
        super(msg);
        this.params = params;
    }

    public ManagementRuntimeException(Throwable cause) {
        super(cause);
    }

    public ManagementRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ManagementRuntimeException(String msg, Object[] params,
                                      Throwable cause) {
        super(msg, cause);
        this.params = params;
    }

    @Override
    public String getMessage() {
        return StringUtils.format(super.getMessage(), params);
    }

}
