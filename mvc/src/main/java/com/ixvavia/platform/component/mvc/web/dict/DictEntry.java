package com.ixvavia.platform.component.mvc.web.dict;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One entry of a dictionary type, a row of CAP_DICT_ENTRY: its id and display name.
 */
@Entity
@Table(name = "CAP_DICT_ENTRY")
public class DictEntry implements Serializable {

	@Id
	@Column(name = "DICT_ID")
	private String dictId;

	@Column(name = "DICT_NAME")
	private String dictName;

	@Column(name = "DICT_TYPE_ID")
	private String dictTypeId;

	public String getDictId() {
		return dictId;
	}

	public String getDictName() {
		return dictName;
	}
}
