/*
 * Declares the shared id column name, used for sorting and single-row deletes.
 */
package com.DalnoLio.provider;

public interface BaseColumns
{
    String ID = "id";
}
