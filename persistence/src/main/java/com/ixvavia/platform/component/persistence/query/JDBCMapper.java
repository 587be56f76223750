/*
 * Abstract base for moving values between JDBC and Java: subclasses read a column from a ResultSet
 * and bind a parameter on a PreparedStatement. A static factory picks the subclass from a database
 * product name, using the same substring detection that other code, such as NamedSQLTemplate,
 * calls directly.
 */
package com.ixvavia.platform.component.persistence.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class JDBCMapper {

	/**
	 * Each constant carries a display label that toString returns; NamedSQLTemplate upper-cases
	 * that label to key its dialect SQL, so SQLSERVER's label yields the key SQLSERVER.
	 */
	public enum DbType {
		MYSQL("MySQL"), DB2("DB2"), ORACLE("Oracle"), HSQL("HSQL"), SQLSERVER("SQLServer"), POSTGRESQL("PostgreSQL"), INFORMIX(
				"Informix"), SYBASE("Sybase"), DERBY("Derby"), UNKNOWN("Unknown");

		private String type;

		DbType(String type) {
			this.type = type;
		}

		public String toString() {
			return this.type;
		}
	}
	
	protected abstract Object getResultSetObject(ResultSet rs, Class<?> returnClass, int index) throws SQLException;
	
	protected abstract void setPreparedStatementObject(PreparedStatement ps, int index, Object value)
	throws SQLException;

	public static JDBCMapper getJDBCMapper(String dbProductName) {
		JDBCMapper mapper;
		// Null, blank, or a name equal to Unknown in any letter case skips detection, which would
		// throw on null because it upper-cases its input.
		if (dbProductName == null || dbProductName.trim().equals("")
				|| dbProductName.trim().equalsIgnoreCase(DbType.UNKNOWN.toString())) {
			return new DefaultJDBCMapper();
		}

		DbType dbType = detectDatabaseType(dbProductName);
		if (dbType.equals(DbType.MYSQL)) {
			mapper = new DefaultJDBCMapper();
		} else if (dbType.equals(DbType.ORACLE)) {
			mapper = new OracleJDBCMapper();
		} else {
			mapper = new DefaultJDBCMapper();
		}

		return mapper;
	}

	public static DbType detectDatabaseType(String dbProductName) {
		DbType dbType;
		// Checks run in this order and the first substring hit wins; for example Microsoft SQL
		// Server becomes MICROSOFT SQL SERVER and maps to SQLSERVER, while a name matching none
		// gives UNKNOWN.
		dbProductName = dbProductName.toUpperCase();
		if (dbProductName.indexOf("ORACLE") >= 0) {
			dbType = DbType.ORACLE;
		} else if (dbProductName.indexOf("MYSQL") >= 0) {
			dbType = DbType.MYSQL;
		} else if (dbProductName.indexOf("DB2") >= 0) {
			dbType = DbType.DB2;
		} else if (dbProductName.indexOf("MICROSOFT SQL SERVER") >= 0) {
			dbType = DbType.SQLSERVER;
		} else if (dbProductName.indexOf("POSTGRESQL") >= 0) {
			dbType = DbType.POSTGRESQL;
		} else if (dbProductName.indexOf("SYBASE") >= 0) {
			dbType = DbType.SYBASE;
		} else if (dbProductName.indexOf("INFORMIX") >= 0) {
			dbType = DbType.INFORMIX;
		} else if (dbProductName.indexOf("DERBY") >= 0) {
			dbType = DbType.DERBY;
		} else if (dbProductName.indexOf("HSQL") >= 0) {
			dbType = DbType.HSQL;
		} else {
			dbType = DbType.UNKNOWN;
		}
		return dbType;
	}

}
