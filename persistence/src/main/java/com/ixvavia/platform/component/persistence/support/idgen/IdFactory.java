/*
 * Maps a GenerationType to an id generator: AUTO gives the LongTimeIdGenerator singleton, IDENTITY
 * a new UUIDIdGenerator per call, and anything else, null included, the table-backed singleton.
 */
package com.ixvavia.platform.component.persistence.support.idgen;

import javax.persistence.GenerationType;

/**
 * id生成器工厂.
 * <p/>
 * 根据@GeneratedValue注解制定的种子类型选择相应的id生成器
 */
public class IdFactory {

    public static IdGenerator getIdGenerator(GenerationType generationType) {
        if (GenerationType.AUTO == generationType) {
            return LongTimeIdGenerator.getInstance();
        } else if (GenerationType.IDENTITY == generationType) {
            return new UUIDIdGenerator();
        } else {
            return UniqueTableIdGenerator.getInstance();
        }
    }

}
