/*
 * DBFactory instantiates subclasses by reflection, so each needs an accessible no-argument
 * constructor.
 */
package com.zaldavan.orm.base.db;

public abstract class ITable {
   public abstract String getTableName();
   public abstract String getTableSqlName();
}
