/*
 * Mapper chosen for Oracle products; its body is empty, so it behaves exactly as DefaultJDBCMapper
 * does.
 */
package com.ixvavia.platform.component.persistence.query;

public class OracleJDBCMapper
        extends DefaultJDBCMapper {}
