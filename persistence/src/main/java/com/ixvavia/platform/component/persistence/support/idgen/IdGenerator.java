/*
 * Contract for string id generators keyed by entity name; INSTANCE defaults to the table-backed
 * singleton.
 */
package com.ixvavia.platform.component.persistence.support.idgen;

/**
 * 分布式Id生成器.
 * <p/>
 * 支持基于统一id表的id生成器，也支持按时间递增生成器，可通过GenerationType注解设置选择
 */
public interface IdGenerator {

    IdGenerator INSTANCE = UniqueTableIdGenerator.getInstance();

    String nextId(String entityName);

}
