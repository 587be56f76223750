/*
 * An @SPI extension point: it lists data source names and returns a DataSource for a given name.
 */
package com.ixvavia.platform.component.persistence.provider;

import com.ixvavia.platform.component.common.extension.SPI;

import java.util.Map;

import javax.sql.DataSource;

@SPI
public interface DataSourceProvider {

	String[] getDataSourceNames();
	
	DataSource getDataSouce(String name,Map<String,Object> properties);
}
