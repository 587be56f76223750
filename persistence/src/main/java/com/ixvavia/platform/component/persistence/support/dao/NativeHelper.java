/*
 * Adapts SQL for paging on a given database: findNativeSQL wraps a query in a per-database
 * template read through QueryLoader, and setNativeSelectQueryParameter binds the row bounds that
 * such templates use as named parameters.
 */
package com.ixvavia.platform.component.persistence.support.dao;

import com.ixvavia.platform.component.common.utils.FileUtils;
import com.ixvavia.platform.component.persistence.query.Page;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.persistence.Query;

public class NativeHelper {
    private static final String NATIVE_PAGING_BEGINROW = "_BEGINROW_";
    private static final String NATIVE_PAGING_ENDROW = "_ENDROW_";
    private static final String NATIVE_PAGING_PAGESIZE = "_PAGESIZE_";
    public static final String NATIVE_SQL_FILE = "native_paging.properties";

    @SuppressWarnings("unchecked")
    public static String findNativeSQL(String sql, String databaseProductName) {
        try {
            Map<String, String> map = QueryLoader.getInstance().load("/" + FileUtils.getPackagePath(NativeHelper.class)
                    + NATIVE_SQL_FILE);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (databaseProductName.toUpperCase().indexOf(entry.getKey().toUpperCase()) != -1) {
                    String nativeSQL = entry.getValue();
                    sql = MessageFormat.format(nativeSQL, sql);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sql;
    }

    @SuppressWarnings("unchecked")
    public static Query setNativeSelectQueryParameter(Query query, Page page) {
        // ENDROW is begin plus size: begin 20 and size 10 bind 20, 30 and 10.
        return query.setParameter(NATIVE_PAGING_BEGINROW, page.getBeginPage())
                .setParameter(NATIVE_PAGING_ENDROW, page.getPageSize() + page.getBeginPage())
                .setParameter(NATIVE_PAGING_PAGESIZE, page.getPageSize());
    }
}
