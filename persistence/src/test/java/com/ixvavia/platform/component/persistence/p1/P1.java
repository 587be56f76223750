/*
 * Helpers the p1 tests share: em casts each unit's manager to EntityManagerExt, update runs a
 * native statement, and count returns how many rows of a table have a given id.
 */
package com.ixvavia.platform.component.persistence.p1;

import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.mapping.MappingEntity;

import javax.persistence.Persistence;

/** Entity managers of the p1 units (H2 mem p1) and small SQL helpers. */
class P1 {

	static EntityManagerExt em(String unit) {
		return (EntityManagerExt) Persistence.createEntityManagerFactory(unit).createEntityManager();
	}

	static void update(EntityManagerExt em, String sql) {
		em.createNativeQuery(sql).executeUpdate();
	}

	static long count(EntityManagerExt em, String table, int id) {
		// count(*) is aliased to N so the result entity has a column to read by name, and $ID is
		// the placeholder that setParameter fills.
		MappingEntity row = (MappingEntity) em.createNativeQuery("select count(*) AS N from " + table + " where ID = $ID")
				.setParameter("ID", id).getSingleResult();
		return ((Number) row.getColumnValue("N")).longValue();
	}
}
