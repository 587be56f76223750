/*
 * Answers dictionary lookups through the cache named "DictionaryCache", which the single shared
 * instance fetches once from CacheFactory; each query casts the cached value to DictType and reads
 * its name or entries.
 */
package com.ixvavia.platform.component.mvc.web.dict.support;

import com.ixvavia.platform.component.cache.CacheFactory;
import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.mvc.web.dict.DictEntry;
import com.ixvavia.platform.component.mvc.web.dict.DictType;

import java.util.ArrayList;
import java.util.List;

public class DictionaryFactory {

	private static final String CACHE_NAME = "DictionaryCache";
	private static DictionaryFactory INSTANCE;
	private Cache dictionaryCache;

	private DictionaryFactory() {
		dictionaryCache = CacheFactory.getInstance().findCache(CACHE_NAME);
	}

	/**
	 * Builds the instance on the first call and returns that same one afterwards.
	 */
	public static DictionaryFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DictionaryFactory();
		}

		return INSTANCE;
	}

	/**
	 * 根据key获得字典类型名称
	 */
	public String getDictName(String dictTypeId) {
		DictType dictType = (DictType) dictionaryCache.get(dictTypeId);
		// A missing type gives an empty string rather than null.
		return (dictType != null) ? dictType.getDictTypeName() : "";
	}

	/**
	 * 根据key获得字典类型
	 */
	public List<DictEntry> getDictType(String dictTypeId) {
		DictType dictType = (DictType) dictionaryCache.get(dictTypeId);
		// A missing type gives a fresh empty list, so callers can loop without a null check.
		return (dictType != null) ? dictType.getEntries() : new ArrayList<DictEntry>();
	}

	/**
	 * 根据字典key和值key获得字典项名称
	 */
	public String getDictName(String dictTypeId, String dictId) {
		List<DictEntry> entries = getDictType(dictTypeId);
		for (DictEntry entry : entries) {
			if (entry.getDictId().equals(dictId)) {
				return entry.getDictName();
			}
		}

		// Reached both for an unknown type and for a known type with no entry of that id.
		return null;
	}
}
