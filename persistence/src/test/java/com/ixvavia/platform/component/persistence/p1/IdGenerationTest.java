/*
 * Checks the generators IdFactory gives for three GenerationTypes. TABLE returns the shared
 * IdGenerator.INSTANCE, which reserves ids in the CAP_UNIQUE_TABLE row named by its argument.
 * IDENTITY gives UUID strings, and AUTO gives strictly increasing numeric ids. code reads a row's
 * stored CODE through unit default.
 */
package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.mapping.MappingEntity;
import com.ixvavia.platform.component.persistence.support.idgen.IdFactory;
import com.ixvavia.platform.component.persistence.support.idgen.IdGenerator;

import java.util.UUID;

import javax.persistence.GenerationType;
import javax.persistence.PersistenceException;

import org.junit.Test;

/** Job 7: ids in blocks of 50 from CAP_UNIQUE_TABLE (unit default); UUID and time ids through IdFactory. */
public class IdGenerationTest {

	private static long code(String name) {
		MappingEntity row = (MappingEntity) P1.em("default")
				.createNativeQuery("select CODE from CAP_UNIQUE_TABLE where NAME = $NAME").setParameter("NAME", name)
				.getSingleResult();
		return ((Number) row.getColumnValue("CODE")).longValue();
	}

	@Test
	public void uniqueTableHandsOutBlocks() {
		IdGenerator table = IdFactory.getIdGenerator(GenerationType.TABLE);
		assertSame(IdGenerator.INSTANCE, table);
		String name = "P1_IDGEN.ID";
		long first = Long.parseLong(table.nextId(name));
		// One call reserves a whole block: with first = 1, CODE becomes 50, covering ids 1 to 50.
		assertEquals(first + 49, code(name));
		for (long i = 1; i < 50; i++) {
			// The other 49 ids of the block come without moving CODE, as the check after the loop
			// shows.
			assertEquals(first + i, Long.parseLong(table.nextId(name)));
		}
		assertEquals(first + 49, code(name));
		// The 51st call runs past the block and reserves the next one, moving CODE to first + 99.
		assertEquals(first + 50, Long.parseLong(table.nextId(name)));
		assertEquals(first + 99, code(name));
	}

	@Test(expected = PersistenceException.class)
	public void failedReservationGivesNoId() {
		// A 300-character name of zeros makes the reservation fail, so nextId throws rather than
		// returning an id.
		IdGenerator.INSTANCE.nextId(String.format("%0300d", 0)); // longer than the NAME column
	}

	@Test
	public void uuidAndLongTimeGenerators() {
		IdGenerator uuid = IdFactory.getIdGenerator(GenerationType.IDENTITY);
		String u = uuid.nextId(null);
		// Parsing and printing back must give the same string, so the id is in canonical UUID
		// form.
		assertEquals(u, UUID.fromString(u).toString());
		assertNotEquals(u, uuid.nextId(null));

		IdGenerator time = IdFactory.getIdGenerator(GenerationType.AUTO);
		long before = System.currentTimeMillis();
		long last = 0;
		for (int i = 0; i < 100; i++) {
			long id = Long.parseLong(time.nextId("P1_IDGEN.ID"));
			// Loop calls can fall within one millisecond, yet each id must still be above the one
			// before and not below the start time.
			assertTrue(id > last && id >= before);
			last = id;
		}
	}
}
