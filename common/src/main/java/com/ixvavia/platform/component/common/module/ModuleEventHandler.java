/*
 * Extension-point callback that receives each module event a Module fires.
 */
package com.ixvavia.platform.component.common.module;

import com.ixvavia.platform.component.common.extension.SPI;

@SPI
public interface ModuleEventHandler {

    public void handle(ModuleEvent event);

}
