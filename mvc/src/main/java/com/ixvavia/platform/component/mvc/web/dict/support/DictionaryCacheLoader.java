package com.ixvavia.platform.component.mvc.web.dict.support;

import com.ixvavia.platform.component.cache.spi.CacheLoader;
import com.ixvavia.platform.component.mvc.web.dict.DictType;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

public class DictionaryCacheLoader implements CacheLoader {
	
	private EntityManager em;
	
	/**
	 * Opens one EntityManager on the "default" unit, reused by every lookup.
	 */
	public DictionaryCacheLoader() {
		em = Persistence.createEntityManagerFactory("default").createEntityManager();
	}
	
	@Override
	public Serializable get(Serializable key) {
		String sql = "SELECT * FROM CAP_DICT_TYPE WHERE DICT_TYPE_ID=?";
		String dictTypeId = (String) key;
		// The key must be a String type id; the platform's getSingleResult gives null when no row
		// matches, and the first row when several do.
		return (DictType) em.createNativeQuery(sql, DictType.class).setParameter(1, dictTypeId).getSingleResult();
	}

	@Override
	public Map<Serializable, Serializable> preLoad() {
		return null;
	}

	@Override
	public void put(Serializable key, Serializable value) {
		
	}

	@Override
	public Serializable remove(Serializable key) {
		return null;
	}

}
