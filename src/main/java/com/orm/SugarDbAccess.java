/*
 * Exposes the Sugar ORM database of the current Sugar context from inside Sugar's own package.
 */
package com.orm;

/**
 * Sugar 1.5 keeps SugarContext.getSugarDb() protected; the app checks whether the database
 * connection is still open through this accessor in Sugar's own package.
 */
public final class SugarDbAccess {

    public static SugarDb getSugarDb() {
        return SugarContext.getSugarContext().getSugarDb();
    }
}
