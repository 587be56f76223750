/*
 * Repeats the same steps for units p1local, p1memcached and p1both. First the name a is read and
 * cached, then it is changed over JDBC and the cached a is expected, then it is changed through
 * the manager and c is expected. name uses the temporary named query p1.cached.
 */
package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.mapping.MappingEntity;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

/** Job 6: named query results are cached (local, memcached, memcached+local); an update clears the cache. */
public class QueryCacheTest {

	private static Object name(EntityManagerExt em) {
		List<?> rows = em.createTempNamedNativeQuery("p1.cached", "select NAME from P1_CACHE where ID = $ID",
				MappingEntity.class, null, null).setParameter("ID", 1).getResultList();
		return ((MappingEntity) rows.get(0)).getColumnValue("NAME");
	}

	@Test
	public void resultsAreCachedUntilAnUpdate() throws Exception {
		for (String unit : new String[] { "p1local", "p1memcached", "p1both" }) {
			EntityManagerExt em = P1.em(unit);
			P1.update(em, "create table if not exists P1_CACHE (ID int primary key, NAME varchar(20))");
			P1.update(em, "delete from P1_CACHE");
			P1.update(em, "insert into P1_CACHE values (1, 'a')");
			// The unit name in the message tells which of the three units failed.
			assertEquals(unit, "a", name(em));

			Connection c = em.getDataSource().getConnection(); // behind the entity manager's back
			c.createStatement().executeUpdate("update P1_CACHE set NAME = 'b'");
			c.close();
			// The table holds b, so a here means the result came from the cache.
			assertEquals(unit, "a", name(em));

			P1.update(em, "update P1_CACHE set NAME = 'c'");
			// c means the manager's update made the next read reach the database again.
			assertEquals(unit, "c", name(em));
		}
	}
}
