/*
 * Exercises the thread-based async method template. A method is invoked by reflection, either on a
 * given target object or on a class named as a string, and it runs on a thread other than the
 * test's. The handler hands back a PortableResult that holds either the return value or the thrown
 * exception. The callback receives that same value or exception.
 */
package com.ixvavia.platform.component.common.async;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.async.method.PortableResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncCallTest {

	/**
	 * Appends the running thread's name so the test can tell which thread executed the call; a
	 * null value throws so that the failure path can be checked.
	 */
	public String echo(String value) {
		if (value == null) {
			throw new IllegalStateException("no value");
		}
		return value + "@" + Thread.currentThread().getName();
	}

	public Integer multiply(Integer a, Integer b) {
		return a * b;
	}

	@Test
	public void runsOnAnotherThreadAndHandsBackResult() throws Exception {
		// Capacity 2 matches the two calls below that pass this callback; a third callback would
		// make add throw.
		final BlockingQueue<Object> callbacks = new ArrayBlockingQueue<Object>(2);
		AsyncCallback callback = new AsyncCallback() {
			public void doCallBack(Object value, Throwable e) {
				callbacks.add(e != null ? e : value);
			}
		};
		AsyncMethodTemplate template = AsyncMethodTemplateFactory.createThreadAsynMethodTemplate();
		AsyncHandler handler = template.callMethod(new AsyncCallTest(), "echo", new Class[] { String.class },
				new Object[] { "x" }, callback);
		// Blocks until the call finishes or the timeout passes; after it returns, the handler must
		// report completion.
		PortableResult<?> result = (PortableResult<?>) handler.getObject(5000);
		assertTrue(handler.isCompleted());
		String value = (String) result.value();
		assertTrue(value.startsWith("x@"));
		assertFalse(value.equals("x@" + Thread.currentThread().getName()));
		assertEquals(value, callbacks.poll(5, TimeUnit.SECONDS));

		// Here the target is given by class name, so an AsyncCallTest instance has to be created
		// before the instance method echo can be called; the null argument makes echo throw.
		handler = template.callMethod(AsyncCallTest.class.getName(), "echo", new Class[] { String.class },
				new Object[] { null }, callback);
		result = (PortableResult<?>) handler.getObject(5000);
		assertTrue(result.getException() instanceof IllegalStateException);
		assertSame(result.getException(), callbacks.poll(5, TimeUnit.SECONDS));

		// This overload passes no parameter types and no callback, so multiply must be found from
		// the Integer arguments alone: 3 * 5 gives 15.
		handler = template.callMethod(AsyncCallTest.class.getName(), "multiply", new Object[] { 3, 5 });
		assertEquals(15, ((PortableResult<?>) handler.getObject(5000)).value());
	}
}
