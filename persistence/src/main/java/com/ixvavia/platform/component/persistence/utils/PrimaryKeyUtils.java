/*
 * Fills in missing primary key values on an entity before it is stored. It looks up the entity's
 * table name and column metadata from the shared EntityRepository. For each primary key column
 * whose value is null, an empty string or a number at or below zero, it asks IdGenerator for the
 * next id and writes it back into the field.
 */
package com.ixvavia.platform.component.persistence.utils;

import com.ixvavia.platform.component.persistence.EntityHelper;
import com.ixvavia.platform.component.persistence.mapping.ColumnMetadata;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.support.idgen.IdGenerator;

import java.util.Collection;

import javax.persistence.PersistenceException;

import org.apache.commons.lang.ClassUtils;

public class PrimaryKeyUtils {

    /**
     * Generates and sets the identifier for the given entity
     *
     * @param <T> The type parameter
     * @param entity The entity to set the identifier for
     * @return The same entity, with its primary key fields filled in
     */
    public static <T> T generatePrimaryKey(final T entity) {
        Class entityClass = EntityHelper.getEntityClass(entity);
        String tableName = EntityRepository.getInstance().getEntityMetadata(entityClass).getTableName();
        Collection<ColumnMetadata> columnMetas = EntityRepository.getInstance().getAllColumnMetadatas(entityClass);

        for(ColumnMetadata columnMetadata : columnMetas){
            if(columnMetadata.isPK()){
                Object value=columnMetadata.getFieldValue(entity);
                if(value == null || "".equals(value)){
                    // The generator is keyed per table and column, so a table orders with key
                    // column id draws from the sequence named orders.id.
                    value = IdGenerator.INSTANCE.nextId(tableName.concat(".").concat(columnMetadata.getName()));

                    Class fieldType=columnMetadata.getFieldType();

                    // Primitive types are boxed first because
                    // Number.class.isAssignableFrom(int.class) is false; int becomes Integer,
                    // which passes the check.
                    if(fieldType.isPrimitive()){
                        fieldType=ClassUtils.primitiveToWrapper(fieldType);
                    }

                    // Non-numeric key fields, such as a String, receive the generated value
                    // unchanged.
                    if (Number.class.isAssignableFrom(fieldType)) {
           				try {
                            value=com.ixvavia.platform.component.common.utils.ClassUtils.newInstance2(columnMetadata.getFieldType(), value.toString());
                        } catch (Exception e) {
                            // Any conversion failure is rethrown as the JPA PersistenceException,
                            // keeping the original cause.
                            throw new PersistenceException("Id value convert error!", e);
                        }
           			}
                    columnMetadata.setFieldValue(entity, value);
                }else{
                    // Non-positive numeric keys are treated as unset
                    if(value instanceof Number && ((Number) value).longValue() <= 0){
                        value = IdGenerator.INSTANCE.nextId(tableName.concat(".").concat(columnMetadata.getName()));
                        // A key of 0 or -5 reaches this branch; the new id is parsed as a Long
                        // before it is written back.
                        value = Long.parseLong(value.toString());
                        columnMetadata.setFieldValue(entity,value);
                    }
                }
            }

        }
        // The same instance is returned, so the call can be chained.
        return entity;
    }

}
