/*
 * Starts the Container extension named persistence, then reads two singletons: EntityRepository
 * must know P1Note's table name, and QueryRepository must hold p1.notes with P1Note as its result
 * class.
 */
package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.query.QueryRepository;

import org.junit.Test;

/** Job 12: the registered persistence container scans @Entity classes and registers their named queries. */
public class PersistenceContainerTest {

	@Test
	public void startupRegistersEntitiesAndNamedQueries() {
		Container container = ExtensionLoader.getExtensionLoader(Container.class).getExtension("persistence");
		// Startup must run first, because both repositories are read only after it.
		container.startup();
		assertEquals("P1_NOTE", EntityRepository.getInstance().getEntityMetadata(P1Note.class).getTableName());
		assertEquals(P1Note.class, QueryRepository.getInstance().getNamedSQLTemplate("p1.notes").getResultClass());
	}
}
