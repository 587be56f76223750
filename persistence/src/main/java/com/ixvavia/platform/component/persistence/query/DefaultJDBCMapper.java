/*
 * Converts between JDBC and Java values by exact class. getResultSetObject reads a column with the
 * ResultSet getter that matches the requested Java type. setPreparedStatementObject binds a
 * parameter with the setter that matches the value's runtime class. Types without a branch of
 * their own fall back to getObject or setObject, and because classes are compared by identity,
 * subclasses also take the fallback.
 */
package com.ixvavia.platform.component.persistence.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class DefaultJDBCMapper extends JDBCMapper {

	@Override
	public Object getResultSetObject(ResultSet rset, Class columnClass,
			int columnIndex) throws SQLException {
		Object value = null;
		// Primitive getters return false or 0 for SQL NULL, so nullable boolean and numeric
		// columns come back as those values, not null.
		if (Boolean.class == columnClass || boolean.class == columnClass)
			value = rset.getBoolean(columnIndex);
		else if (Byte.class == columnClass || byte.class == columnClass)
			value = rset.getByte(columnIndex);
		else if (Character.class.equals(columnClass)
				|| char.class.equals(columnClass)) {
			String result = rset.getString(columnIndex);
			// Only the first character is kept; an empty string makes charAt(0) throw
			// StringIndexOutOfBoundsException.
			value = result != null ? Character.valueOf(result.charAt(0)) : null;
		} else if (Short.class == columnClass || short.class == columnClass)
			value = rset.getShort(columnIndex);
		else if (Integer.class == columnClass || int.class == columnClass)
			value = rset.getInt(columnIndex);
		else if (Long.class == columnClass || long.class == columnClass)
			value = rset.getLong(columnIndex);
		else if (Float.class == columnClass || float.class == columnClass)
			value = rset.getFloat(columnIndex);
		else if (Double.class == columnClass || double.class == columnClass)
			value = rset.getDouble(columnIndex);
		else if (BigDecimal.class == columnClass)
			value = rset.getBigDecimal(columnIndex);
		else if (byte[].class == columnClass) {
			InputStream in = null;
			try {
				in = rset.getBinaryStream(columnIndex);

				// A NULL column returns null at once; the finally block still runs but has no
				// stream to close.
				if (in == null)
					return null;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				byte[] buffer = new byte[1024];
				while ((n = in.read(buffer)) != -1) {
					baos.write(buffer, 0, n);
				}
				value = baos.toByteArray();
			} catch (IOException e) {
				// If reading the stream fails, the column's bytes are fetched again directly with
				// getBytes.
				value = rset.getBytes(columnIndex);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (Throwable ignore) {

					}
			}

		} else if (String.class == columnClass) {
			// CLOB columns are read whole with getSubString, whose positions start at 1; the
			// length is cast to int, so it must fit.
			if (rset.getMetaData().getColumnType(columnIndex) == Types.CLOB) {
				Clob clob = rset.getClob(columnIndex);
				if (clob != null)
					value = clob.getSubString(1L, (int) clob.length());
			} else {
				value = rset.getString(columnIndex);
			}
		} else if (Date.class == columnClass) {
			java.sql.Date sqldate = rset.getDate(columnIndex);
			if (sqldate != null) {
				// The result is a plain java.util.Date with the same epoch milliseconds as the SQL
				// date; a NULL column stays null.
				value = new Date(sqldate.getTime());
			}
		} else if (java.sql.Date.class == columnClass)
			value = rset.getDate(columnIndex);
		else if (Timestamp.class == columnClass)
			value = rset.getTimestamp(columnIndex);
		else
			value = rset.getObject(columnIndex);
		return value;
	}

	public void setPreparedStatementObject(PreparedStatement pst, int index,
			Object value) throws SQLException {
		if (value == null) {
			try {
				// For null, the SQL type comes from the parameter metadata; if the driver can't
				// report it, the call throws and the binding falls back to setObject with null.
				pst.setNull(index, pst.getParameterMetaData()
						.getParameterType(index));
			} catch (Exception e) {
				pst.setObject(index, null);
			}
			return;
		}

		Class<?> clazz = value.getClass();

		if (Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
			pst.setBoolean(index, ((Boolean) value));
		} else if (Byte.class.equals(clazz) || byte.class.equals(clazz)) {
			pst.setByte(index, ((Byte) value));
		} else if (Character.class.equals(clazz) || char.class.equals(clazz)) {
			pst.setString(index, String.valueOf(((Character) value).charValue()));
		} else if (Short.class.equals(clazz) || short.class.equals(clazz)) {
			pst.setShort(index, ((Short) value));
		} else if (Integer.class.equals(clazz) || int.class.equals(clazz)) {
			pst.setInt(index, ((Integer) value));
		} else if (Long.class.equals(clazz) || long.class.equals(clazz)) {
			pst.setLong(index, ((Long) value));
		} else if (Float.class.equals(clazz) || float.class.equals(clazz)) {
			pst.setFloat(index, ((Float) value));
		} else if (Double.class.equals(clazz) || double.class.equals(clazz)) {
			pst.setDouble(index, ((Double) value));
		} else if (BigDecimal.class.equals(clazz)) {
			pst.setBigDecimal(index, (BigDecimal) value);
		} else if (String.class.equals(clazz)) {
			pst.setString(index, (String) value);
		} else if (Date.class.equals(clazz)) {
			// A java.util.Date is bound as an SQL DATE built from its epoch milliseconds.
			pst.setDate(index, new java.sql.Date(((Date) value).getTime()));
		} else if (java.sql.Date.class.equals(clazz)) {
			pst.setDate(index, ((java.sql.Date) value));
		} else if (java.sql.Timestamp.class.equals(clazz)) {
			pst.setTimestamp(index, ((java.sql.Timestamp) value));
		} else if (byte[].class.equals(clazz)) {
			// The array is streamed with its exact length; a 3-byte array, for example, binds a
			// 3-byte stream.
			pst.setBinaryStream(index,
					new ByteArrayInputStream(((byte[]) value)),
					((byte[]) value).length);
		} else {
			pst.setObject(index, value);
		}
	}
}
