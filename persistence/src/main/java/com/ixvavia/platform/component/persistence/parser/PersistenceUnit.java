/*
 * Holds one named persistence unit read from the configuration XML: its unit name, the URL it came
 * from, a list of mapping file entries and a Properties table. The typed getters look up keys
 * defined as constants in PersistenceXML and fall back to fixed defaults when a key is absent, so
 * a unit needs only the keys it overrides. The parser fills a unit through addMappingFile and
 * addProperty. equals and hashCode look only at the name and the properties.
 */
package com.ixvavia.platform.component.persistence.parser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 持久化配置单元
 * <p/>
 */
public class PersistenceUnit implements Cloneable {
    /**
     * Location of the XML the unit was parsed from; it takes no part in equals or hashCode.
     */
    private URL persistenceXML = null;

    /**
     * 单元名,每个单元的名字必须唯一
     *
     * @see javax.persistence.PersistenceUnit#unitName()
     * @see javax.persistence.EntityManagerFactory
     * @see javax.persistence.EntityManager
     */
    private String unitName;
    /**
     * 持久类映射表,一般为hbm文件或lass文件路径
     */
    private List<String> mappingFiles = new ArrayList<String>(4);
    /**
     * 属性
     */
    private Properties props = new Properties();

    /**
     * 构造方法
     *
     * @param unitName       单元名
     * @param persistenceXML 配置文件
     */
    public PersistenceUnit(String unitName, URL persistenceXML) {
        this.unitName = unitName;
        this.persistenceXML = persistenceXML;
    }

    /**
     * 添加映射文件
     *
     * @param mappingFile 映射文件
     */
    public void addMappingFile(String mappingFile) {
        // Entries keep insertion order, and duplicates are kept because the list is appended to
        // without a check.
        mappingFiles.add(mappingFile);
    }

    /**
     * 得到映射文件
     *
     * @return 映射文件
     */
    public String[] getMappingFiles() {
        // Returns a new array on each call, so changes to the array don't reach the unit's list.
        return mappingFiles.toArray(new String[mappingFiles.size()]);
    }

    /**
     * 取所有的Properties
     */
    public Properties getAllProperties() {
        // Returns the live table, not a copy: anything put into it changes this unit and its
        // equals and hashCode results.
        return props;
    }

    /**
     * 添加属性
     *
     * @param props 属性集合
     */
    public void addProperties(Properties props) {
        // Copies entry by entry into this unit's own table and overwrites keys already present;
        // keys must be Strings or the cast throws ClassCastException.
        for (Object key : props.keySet()) {
            this.props.setProperty((String) key, props.getProperty((String) key));
        }
    }

    /**
     * 添加属性
     */
    public void addProperty(String key, String value) {
        props.setProperty(key, value);
    }

    /**
     * 根据属性KEY值取出属性里面的值
     *
     * @param key 属性KEY值
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * 是否包含该属性
     */
    public boolean containsKey(String key) {
        return props.containsKey(key);
    }


    public String getUnitName() {
        return unitName;
    }

    public URL getPersistenceXML() {
        return persistenceXML;
    }

    /**
     * Null means no jta-data-source property was given.
     */
    public String getJtaDataSourceName() {
        if (this.containsKey(PersistenceXML.JTA_DATA_SOURCE)) {
            return this.getProperty(PersistenceXML.JTA_DATA_SOURCE);
        }
        return null;
    }

    //
    // Non-XA DataSource
    //
    public String getDataSourceJdbcDriver() {
        return getProperty(PersistenceXML.DATASOURCE_JDBC_DRIVER);
    }

    public String getDataSourceJdbcURL() {
        return getProperty(PersistenceXML.DATASOURCE_JDBC_URL);
    }

    public String getDataSourceJdbcUsername() {
        return this.getProperty(PersistenceXML.DATASOURCE_JDBC_USERNAME);
    }

    public String getDataSourceJdbcPassword() {
        return this.getProperty(PersistenceXML.DATASOURCE_JDBC_PASSWORD);
    }

    //
    // XA DataSource
    //
    public String getDataSourceXADriver() {
        return getProperty(PersistenceXML.DATASOURCE_XA_DRIVER);
    }

    /**
     * Tests only that the key is present, so an empty driver value still counts as using an XA
     * driver.
     */
    public boolean isUsingXADataSourceDriver() {
        return props.containsKey(PersistenceXML.DATASOURCE_XA_DRIVER);
    }

    /**
     * Builds a fresh table on each call holding only keys under the XA driver property prefix,
     * with the prefix cut off; for example datasource.xa.driver.property.serverName=db1 becomes
     * serverName=db1. The datasource.xa.driver key itself lacks the trailing .property. part and
     * is left out.
     */
    public Properties getXADriverProperties() {
        Properties xaDriverProperties = new Properties();
        Properties allProperties = getAllProperties();
        for (Map.Entry<Object, Object> entry : allProperties.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith(PersistenceXML.DATASOURCE_XA_DRIVER_PROPERTY_PREFIX)) {
                xaDriverProperties.put(key.substring(PersistenceXML.DATASOURCE_XA_DRIVER_PROPERTY_PREFIX.length()), entry
                        .getValue().toString());
            }
        }
        return xaDriverProperties;
    }

    //
    // DataSource Connection Pools
    //
    public int getDataSourcePoolMinSize() {
        // The numeric pool getters parse the raw string, so a value that is present but blank or
        // non-numeric throws NumberFormatException instead of giving the default. Absent keys give
        // 1 here, 10 for max size, 600 for idle time and 30 for connect timeout.
        if (this.containsKey(PersistenceXML.DATASOURCE_POOL_MINSIZE)) {
            return Integer.parseInt(this.getProperty(PersistenceXML.DATASOURCE_POOL_MINSIZE));
        } else {
            return 1;
        }
    }

    public int getDataSourcePoolMaxSize() {
        if (this.containsKey(PersistenceXML.DATASOURCE_POOL_MAXSIZE)) {
            return Integer.parseInt(this.getProperty(PersistenceXML.DATASOURCE_POOL_MAXSIZE));
        } else {
            return 10;
        }
    }

    public long getDataSourcePoolMaxIdleTime() {
        if (this.containsKey(PersistenceXML.DATASOURCE_POOL_MAX_IDLE)) {
            return Long.parseLong(this.getProperty(PersistenceXML.DATASOURCE_POOL_MAX_IDLE));
        } else {
            return 600;
        }
    }

    public String getDataSourcePoolTestQuery() {
        if (this.containsKey(PersistenceXML.DATASOURCE_POOL_TEST_QUERY)) {
            return this.getProperty(PersistenceXML.DATASOURCE_POOL_TEST_QUERY);
        }
        return null;
    }

    public int getDataSourcePoolConnectTimeout() {
        if (this.containsKey(PersistenceXML.DATASOURCE_POOL_CONNECT_TIMEOUT)) {
            return Integer.parseInt(this.getProperty(PersistenceXML.DATASOURCE_POOL_CONNECT_TIMEOUT));
        } else {
            return 30;
        }
    }

    //
    // Cache settings
    //
    public String getCacheType() {
        // Without a cache.type key the cache is reported as disabled.
        if (this.containsKey(PersistenceXML.CACHE_TYPE)) {
            return this.getProperty(PersistenceXML.CACHE_TYPE);
        } else {
            return PersistenceXML.CACHE_TYPE_DISABLED;
        }
    }

    public int getCacheLocalMaxSize() {
        // Gives 0 when the key is absent; a non-numeric value throws NumberFormatException.
        if (this.containsKey(PersistenceXML.CACHE_LOCAL_MAXSIZE)) {
            return Integer.parseInt(this.getProperty(PersistenceXML.CACHE_LOCAL_MAXSIZE));
        } else {
            return 0;
        }
    }

    public PersistenceUnit clonePersistenceUnit() {
        // The copy shares the name and URL and gets its own Properties filled from this unit's
        // entries, so later property changes on one side don't show on the other.
        PersistenceUnit pu = new PersistenceUnit(this.getUnitName(), this.getPersistenceXML());
        pu.addProperties(this.getAllProperties());
        return pu;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersistenceUnit that = (PersistenceUnit) o;

        // Units are equal when their properties and names match; the source URL and mapping files
        // are not compared.
        if (props != null ? !props.equals(that.props) : that.props != null) return false;
        if (unitName != null ? !unitName.equals(that.unitName) : that.unitName != null) return false;

        return true;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same two fields as equals, as 31 * unitName.hashCode() + props.hashCode(),
        // so equal units hash alike.
        int result = (unitName != null ? unitName.hashCode() : 0);
        result = 31 * result + (props != null ? props.hashCode() : 0);
        return result;
    }
}
