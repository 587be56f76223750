/*
 * Finds the persistence configuration XML, parses each persistence-unit element into a
 * PersistenceUnit with its mapping files and name/value properties, and keeps the units in a map
 * keyed by unit name. loadPersistenceXML is the entry point. It is synchronized and caches the
 * parsed result in a static field, so the document is read once per loaded class and later calls
 * return the same object. The string constants name the elements and attributes the parser reads
 * and the property keys that the PersistenceUnit getters look up.
 */
package com.ixvavia.platform.component.persistence.parser;

import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.persistence.utils.XMLUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 解析持久化配置文件
 * <p/>
 */
public class PersistenceXML {

    static Logger log = LoggerFactory.getLogger(PersistenceXML.class);

    /**
     * 配置文件位于的位置
     */
    public static final String PERSISTENCE_XML_FILENAME = "ixvavia.platform.component.persistence.xml";

    /**
     * NAME and PROPERTY_NAME share the value name: one reads a unit's name attribute, the other a
     * property element's name attribute.
     */
    public static final String NAME = "name";
    public static final String JTA_DATA_SOURCE = "jta-data-source";
    public static final String PERSISTENCE_UNIT = "persistence-unit";
    public static final String PROPERTY = "property";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";

    //
    // Non-XA DataSource Properties Keys
    //
    public static final String DATASOURCE_JDBC_DRIVER = "datasource.jdbc.driver";
    public static final String DATASOURCE_JDBC_URL = "datasource.jdbc.url";
    public static final String DATASOURCE_JDBC_USERNAME = "datasource.jdbc.username";
    public static final String DATASOURCE_JDBC_PASSWORD = "datasource.jdbc.password";
    public static final String DATASOURCE_JDBC_RESULTSET_MAXROWS = "datasource.jdbc.resultset.maxrows";
    public static final String DATASOURCE_JDBC_RESULTSET_NATIVEPAGING = "datasource.jdbc.resultset.nativepaging";

    //
    // XA DataSource Properties Keys
    //
    public static final String DATASOURCE_XA_DRIVER = "datasource.xa.driver";
    /**
     * PersistenceUnit.getXADriverProperties passes on keys that start with this prefix and removes
     * the prefix. It is DATASOURCE_XA_DRIVER plus .property., so the driver key itself doesn't
     * match it.
     */
    public static final String DATASOURCE_XA_DRIVER_PROPERTY_PREFIX = "datasource.xa.driver.property.";

    //
    // DataSource Connection Pool Properties Keys
    //
    public static final String DATASOURCE_POOL_MINSIZE = "datasource.pool.minsize";
    public static final String DATASOURCE_POOL_MAXSIZE = "datasource.pool.maxsize";
    public static final String DATASOURCE_POOL_MAX_IDLE = "datasource.pool.maxidle";
    public static final String DATASOURCE_POOL_TEST_QUERY = "datasource.pool.testquery";
    public static final String DATASOURCE_POOL_CONNECT_TIMEOUT = "datasource.pool.connecttimeout";

    //
    // Cache properties keys
    //
    public static final String CACHE_TYPE = "cache.type";
    public static final String CACHE_CLUSTER_MODE = "cache.cluster.mode";
    public static final String CACHE_CLUSTER_NAME = "cache.cluster.name";
    public static final String CACHE_CLUSTER_CLUSTERED = "cache.cluster.clustered";

    /**
     * Values expected for cache.type; PersistenceUnit.getCacheType returns CACHE_TYPE_DISABLED
     * when the key is absent.
     */
    public static final String CACHE_TYPE_DISABLED = "disabled";
    public static final String CACHE_TYPE_LOCAL = "local";
    public static final String CACHE_TYPE_MEMCACHED = "memcached";
    public static final String CACHE_TYPE_MEMCACHED_LOCAL = "memcached+local";
    public static final String CACHE_TYPE_LOCAL_MEMCACHED = "local+memcached";

    //Local cache properties
    public static final String CACHE_LOCAL_MAXSIZE = "cache.local.maxsize";
    public static final String CACHE_LOCAL_MAX_MEMORY_SIZE = "cache.local.max_memory_size";
    public static final String CACHE_LOCAL_EVICT_ALGORITHM = "cache.local.evict_algorithm";
    public static final String CACHE_LOCAL_EVICT_ALGORITHM_LRU = "LRU";
    public static final String CACHE_LOCAL_EVICT_ALGORITHM_LFU = "LFU";
    public static final String CACHE_LOCAL_EVICT_ALGORITHM_FIFO = "FIFO";
    public static final String CACHE_LOCAL_TTL = "cache.local.ttl";
    public static final String CACHE_LOCAL_MAX_IDLE_TIME = "cache.local.max_idle_time";

    //MemCached cache properties
    public static final String CACHE_MEMCACHED_SERVERS = "cache.memcached.servers";
    public static final String CACHE_MEMCACHED_SERVERS_WEIGHTS = "cache.memcached.servers.weights";
    public static final String CACHE_MEMCACHED_POOL_INITCONN = "cache.memcached.pool.init_connection";
    public static final String CACHE_MEMCACHED_POOL_MINCONN = "cache.memcached.pool.min_connectoin";
    public static final String CACHE_MEMCACHED_POOL_MAXCONN = "cache.memcached.pool.max_connection";
    public static final String CACHE_MEMCACHED_POOL_MAINTSLEEP = "cache.memcached.pool.maintain_sleep";
    public static final String CACHE_MEMCACHED_SOCKET_NAGLE = "cache.memcached.socket.nagle";
    public static final String CACHE_MEMCACHED_SOCKET_TIMEOUT = "cache.memcached.socket.timeout";
    public static final String CACHE_MEMCACHED_SOCKET_CONNECTTIMEOUT = "cache.memcached.socket.connect_timeout";
    public static final String CACHE_MEMCACHED_COMPRESS_ENABLE = "cache.memcached.compress.enable";
    public static final String CACHE_MEMCACHED_COMPRESS_THRESHOLD = "cache.memcached.compress.threshold";
    public static final String CACHE_MEMCACHED_HASHING_ALGORITHM = "cache.memcached.hashing_algorithm";
    public static final String CACHE_MEMCACHED_SANITIZE_KEYS = "cache.memcached.sanitize_keys";
    public static final String CACHE_MEMCACHED_PRIMITIVE_AS_STRING = "cache.memcached.primitive_as_string";
    public static final String CACHE_MEMCACHED_FAILOVER = "cache.memcached.failover";
    public static final String CACHE_MEMCACHED_FAILBACK = "cache.memcached.failback";
    public static final String CACHE_MEMCACHED_TTL = "cache.memcached.ttl";
    public static final String CACHE_MEMCACHED_MAX_IDLE_TIME = "cache.memcached.max_idle_time";

    /**
     * Maps unit name to parsed unit; as a HashMap, its iteration order in getAllPersistenceUnits
     * and toString need not follow the order in the XML.
     */
    private Map<String, PersistenceUnit> persistenceUnitMap =
            new HashMap<String, PersistenceUnit>();

    /**
     * Set only after a parse completes without error, so a failed load leaves it null and the next
     * call tries again.
     */
    private static PersistenceXML INSTANCE = null;

    /**
     * 从文件中读取XML解析,解析导一个PersistenceXML实例
     *
     * @return 加载并解析后生成的PersistenceXML实例
     */
    public static synchronized PersistenceXML loadPersistenceXML() {
        // Once a parse has succeeded, the cached instance is returned without rereading; because
        // the method is synchronized, concurrent first callers parse only once.
        if (INSTANCE != null) {
            return INSTANCE;
        }
        PersistenceXML persistenceXML = new PersistenceXML();

        URL persistenceURL = null;
        // When the home value passes StringUtils.isNotNullAndBlank, the URL is built from it
        // without checking that anything exists at that path. The classpath is searched only when
        // no home value is usable or building the URL fails.
        String serverHome = EnvironmentHolder.getProperty("com.ixvavia.platform.home");
        if (StringUtils.isNotNullAndBlank(serverHome)) {
            final String path = serverHome + "/conf/" + PERSISTENCE_XML_FILENAME;
            try {
                persistenceURL = new File(path).toURI().toURL();
            } catch (MalformedURLException e) {
                // A malformed path is only printed; persistenceURL stays null and the classpath
                // lookup below takes over.
                e.printStackTrace();
            }
        }
        if (persistenceURL == null) {
            persistenceURL = Thread.currentThread().getContextClassLoader().
                    getResource(PERSISTENCE_XML_FILENAME);
        }
        // Neither the home directory nor the classpath gave a URL, so loading stops here.
        if (persistenceURL == null) {
            throw new PersistenceException(
                    "Failed to load " + PERSISTENCE_XML_FILENAME);
        }
        log.info("Start to parse " + PERSISTENCE_XML_FILENAME + "," + persistenceURL.toString());
        try {
            Document pxDocument = XMLUtils.loadDocument(persistenceURL);
            List<Element> persistenceUnits = XMLUtils.getElementsByTagName(pxDocument.getDocumentElement(), PERSISTENCE_UNIT);
            for (Element element : persistenceUnits) {
                String unitName = XMLUtils.getAttributeValue(element, NAME);
                // Duplicate unit names are rejected, but this throw sits inside the try, so
                // callers see it as the cause of the Failed to load exception below.
                if (persistenceXML.getPersistenceUnit(unitName) != null) {
                    throw new PersistenceException("Unit Name: " + unitName +
                            " has been existed in " +
                            persistenceXML.getPersistenceUnit(unitName).getPersistenceXML());
                }
                // Every unit records the same URL, the one document being parsed.
                PersistenceUnit persistenceUnit = new PersistenceUnit(unitName, persistenceURL);

                //添加mapping file
                List<Element> mappingFileElements =
                        XMLUtils.getElementsByTagName(element, "mapping-file");
                // Each mapping-file element's node value is appended in the order XMLUtils returns
                // the elements.
                for (Element mappingFileElement : mappingFileElements) {
                    persistenceUnit.addMappingFile(XMLUtils.getNodeValue(mappingFileElement));
                }
                //添加Property属性值
                List<Element> propertyElements =
                        XMLUtils.getElementsByTagName(element, PROPERTY);
                // Properties.setProperty overwrites, so a name repeated within one unit keeps its
                // last value.
                for (Element propertyElement : propertyElements) {
                    persistenceUnit.addProperty(XMLUtils.getAttributeValue(propertyElement, PROPERTY_NAME),
                            XMLUtils.getAttributeValue(propertyElement, PROPERTY_VALUE));
                }
                //add into persistenceUnitMap
                persistenceXML.persistenceUnitMap.put(unitName, persistenceUnit);
            }
            log.info("Finished parsing " + PERSISTENCE_XML_FILENAME + ", " + persistenceXML.toString());
        } catch (Exception e) {
            // Any failure while parsing, including the duplicate-name check, is wrapped with the
            // URL, and INSTANCE is not set on this path.
            throw new PersistenceException("Failed to load: " + persistenceURL.toString(), e);
        }
        INSTANCE = persistenceXML;
        return INSTANCE;
    }

    /**
     * 根据单元名从persistenceUnitMap中取出相应的
     * {@link com.ixvavia.platform.component.persistence.parser.PersistenceUnit}
     *
     * @param unitName 单元名
     * @return PersistenceUnit对象
     */
    public PersistenceUnit getPersistenceUnit(String unitName) {
        // Returns null for an unknown name, which the duplicate check in loadPersistenceXML relies
        // on.
        return persistenceUnitMap.get(unitName);
    }

    /**
     * 取出所有的{@link com.ixvavia.platform.component.persistence.parser.PersistenceUnit}
     * 对象集合
     *
     * @return PersistenceUnit对象集合
     */
    public Collection<PersistenceUnit> getAllPersistenceUnits() {
        // A live view of the map's values, not a copy; its order is the HashMap's.
        return persistenceUnitMap.values();
    }

    @Override
    public String toString() {
        // Renders for example {orders = {datasource.pool.maxsize=20}, users = {...}}, with a
        // separator before every unit except the first.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        int i = 0;
        for (PersistenceUnit persistenceUnit : getAllPersistenceUnits()) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(persistenceUnit.getUnitName()).append(" = ").append(persistenceUnit.getAllProperties());
            i++;
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Loads through the same lookup that callers use and prints the result; any load failure
     * propagates as a PersistenceException.
     */
    public static void main(String[] args) throws Exception {
        PersistenceXML persistenceXML = PersistenceXML.loadPersistenceXML();
        System.out.println(persistenceXML);
    }
}
