/*
 * Ignores the entity name and returns a random UUID string on every call.
 */
package com.ixvavia.platform.component.persistence.support.idgen;

import java.util.UUID;

/**
 * UUID id生成器
 */
public class UUIDIdGenerator implements IdGenerator {

    @Override
    public String nextId(String ignored) {
        return UUID.randomUUID().toString();
    }

}
