package com.ixvavia.platform.component.mvc.web.dict;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A dictionary type, a row of CAP_DICT_TYPE; its entries are the CAP_DICT_ENTRY rows with the same
 * DICT_TYPE_ID, loaded on first getEntries().
 */
@Entity
@Table(name = "CAP_DICT_TYPE")
public class DictType implements Serializable {

	@Id
	@Column(name = "DICT_TYPE_ID")
	private String dictTypeId;

	@Column(name = "DICT_TYPE_NAME")
	private String dictTypeName;

	@OneToMany
	@JoinColumn(name = "DICT_ENTRIES", referencedColumnName = "DICT_TYPE_ID")
	private List<DictEntry> entries;

	public String getDictTypeName() {
		return dictTypeName;
	}

	public List<DictEntry> getEntries() {
		return entries;
	}

	/**
	 * The cache stores a plain copy with its entries loaded, not the lazily loading proxy the query
	 * returns.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		DictType copy = new DictType();
		copy.dictTypeId = dictTypeId;
		copy.dictTypeName = dictTypeName;
		List<DictEntry> loaded = getEntries();
		copy.entries = loaded == null ? null : new ArrayList<DictEntry>(loaded);
		return copy;
	}
}
