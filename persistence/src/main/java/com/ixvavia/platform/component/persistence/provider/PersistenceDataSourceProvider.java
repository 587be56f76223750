/*
 * Backs the data source extension point with JPA persistence units. Names are the unit names found
 * in the loaded persistence XML. A data source is obtained by opening an entity manager factory
 * for the named unit and asking its entity manager, cast to EntityManagerExt, for the underlying
 * DataSource.
 */
package com.ixvavia.platform.component.persistence.provider;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.parser.PersistenceUnit;
import com.ixvavia.platform.component.persistence.parser.PersistenceXML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.sql.DataSource;

@Activate
public class PersistenceDataSourceProvider implements DataSourceProvider {

	@Override
	public String[] getDataSourceNames() {
		PersistenceXML persistenceXML = PersistenceXML.loadPersistenceXML();
		Collection<PersistenceUnit> persistenceUnits = persistenceXML.getAllPersistenceUnits();

		List<String> results = new ArrayList<String>();
		for (PersistenceUnit unit : persistenceUnits)
			results.add(unit.getUnitName());

		return results.toArray(new String[results.size()]);
	}

	@Override
	public DataSource getDataSouce(String name,
			Map<String,Object> properties) {
		// Only the unit name configures the factory here, and a new factory is created on each
		// call.
		EntityManagerFactory emf = Persistence
				.createEntityManagerFactory(name);

		// The cast requires the JPA provider's EntityManager to implement EntityManagerExt;
		// otherwise a ClassCastException is thrown.
		EntityManagerExt ext = (EntityManagerExt) emf.createEntityManager();
		return ext.getDataSource();
	}

}
