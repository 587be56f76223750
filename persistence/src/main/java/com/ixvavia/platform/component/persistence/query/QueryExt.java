package com.ixvavia.platform.component.persistence.query;

import javax.persistence.Query;

/**
 * The Query type handed out by EntityManagerExt and DAOSupport.
 */
public interface QueryExt extends Query {
}
