package com.ixvavia.platform.component.persistence.support.idgen;

/**
 * 按时间递增的id生成器.
 * <p/>
 * Ids are the current time in milliseconds, raised by one where needed so that every id this JVM
 * hands out is greater than the one before.
 */
public class LongTimeIdGenerator implements IdGenerator {

    private static final LongTimeIdGenerator INSTANCE = new LongTimeIdGenerator();

    private long lastId = 0L;

    private LongTimeIdGenerator() {
    }

    public static LongTimeIdGenerator getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized String nextId(String ignored) {
        long id = System.currentTimeMillis();
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return String.valueOf(id);
    }

}
