package com.ixvavia.platform.example.hello;

import com.ixvavia.platform.component.mvc.annotation.Exported;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** The hello module's entity: a row of CAP_DICT_TYPE, read by the named query of conf/orm-hello.xml, and
 * exported (@Exported) to the framework and the other modules. */
@Exported
@Entity
@Table(name = "CAP_DICT_TYPE")
public class DictTypeRow implements Serializable {

	@Id
	@Column(name = "DICT_TYPE_ID")
	private String id;

	@Column(name = "DICT_TYPE_NAME")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
