/*
 * Maps P1_NOTE and declares query p1.notes with P1Note rows; PersistenceContainerTest expects
 * startup to register both from these annotations.
 */
package com.ixvavia.platform.component.persistence.p1;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Table;

/** An entity found by PersistenceContainer's class path scan. */
@Entity
@Table(name = "P1_NOTE")
@NamedNativeQuery(name = "p1.notes", query = "select ID, TEXT from P1_NOTE", resultClass = P1Note.class)
public class P1Note {
	@Id
	@Column(name = "ID")
	Long id;
	@Column(name = "TEXT")
	String text;
}
