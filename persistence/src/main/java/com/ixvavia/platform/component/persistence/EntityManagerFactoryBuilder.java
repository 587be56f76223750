package com.ixvavia.platform.component.persistence;

import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;
import com.ixvavia.platform.component.persistence.parser.PersistenceXML;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds application-managed {@link EntityManagerFactoryImpl}s for the units of
 * {@link PersistenceXML#PERSISTENCE_XML_FILENAME}.
 */
public class EntityManagerFactoryBuilder {

    private static Logger log = LoggerFactory.getLogger(EntityManagerFactoryBuilder.class);

    private static final EntityManagerFactoryBuilder INSTANCE = new EntityManagerFactoryBuilder();

    private EntityManagerFactoryBuilder() {
    }

    public static EntityManagerFactoryBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for a unit the file does not declare, so that Persistence can report it. Given
     * properties are added to a copy of the unit and override its own.
     */
    public EntityManagerFactoryImpl createEntityManagerFactory(String unitName, Map properties) {
        PersistenceUnit unit = PersistenceXML.loadPersistenceXML().getPersistenceUnit(unitName);
        if (unit == null) {
            log.warn("Persistence unit " + unitName + " not found in " + PersistenceXML.PERSISTENCE_XML_FILENAME);
            return null;
        }
        if (properties != null && !properties.isEmpty()) {
            unit = unit.clonePersistenceUnit();
            for (Object key : properties.keySet()) {
                unit.addProperty(String.valueOf(key), String.valueOf(properties.get(key)));
            }
        }
        return new EntityManagerFactoryImpl(this, unit);
    }

    /**
     * Factories built here are bootstrapped by the application, never by a container.
     */
    public boolean isContainerManaged() {
        return false;
    }
}
