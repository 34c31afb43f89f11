/*
 * Reads database schema metadata from annotations by reflection. DatabaseInfo takes a class
 * annotated with @Database and builds a TableInfo for each class in tables() and an EntityInfo for
 * each class in resultRows(). Each of these scans the class's declared fields that carry @Column
 * and turns them into ColumnInfo objects keyed by column name. ColumnInfo maps the field's Java
 * type to a ColumnType and an SQL type, unless a converter from DatabaseHelper.getConverter
 * supplies the SQL type. All metadata is computed in the constructors and only read afterwards.
 */
package app.database;

import app.database.DatabaseHelper.ValueConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Annotations for databases, tables and entities (columns of tables)
 * Macht das eigentlich Sinn???? Oder müsste ich diese annotations
 * nicht in meinen Model Klassen nutzen?
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Database {
  
  @Target(ElementType.TYPE)
  @Retention(RetentionPolicy.RUNTIME)
  static @interface Table {
    /**
     * When empty, TableInfo falls back to Class.getName(), the package-qualified class name.
     */
    String name() default "";
  }

  @Target(ElementType.FIELD)
  @Retention(RetentionPolicy.RUNTIME)
  static @interface Column {
    /**
     * Column name, if empty use field name.
     */
    String name() default "";
    boolean notNull() default false;
    boolean primaryKey() default false;
    /**
     * Stored and returned as given by ColumnInfo; nothing here interprets the value.
     */
    String index() default "none";
    /**
     * Used only when no converter is set; with a converter, getSqlType answers with the
     * converter's type instead.
     */
    String type() default "";

    /**
     * Fields with id set are collected into TableInfo.getIdColumnNames, independently of
     * primaryKey.
     */
    boolean id() default false;
    /**
     * NullConverter is the marker for no converter; any other class is looked up through
     * DatabaseHelper.getConverter.
     */
    Class typeTemplate() default ValueConverter.NullConverter.class;
  }

  /**
   * the database name
   */
  String name();

  /**
   * the database version
   */
  int version() default 1;

  /**
   * Classes that represent tables in the database
   * Each class must be annotated with @Table
   */
  Class[] tables();

  Class[] resultRows() default {};

  
  /**
   * Provide informations about entities (either a table or a result of a query)
   * Each column has to be annotated with @Column
   */
  class EntityInfo {
    protected Class clazz;
    /**
     * Keyed by resolved column name, so two fields resolving to the same name leave only the one
     * put last.
     */
    protected Map<String, ColumnInfo> columns;
    protected String[] columnNames;

    public EntityInfo(Class clazz) {
      this.clazz = clazz;
      columns = new HashMap<String, ColumnInfo>();

      // getDeclaredFields excludes inherited fields, so @Column fields of superclasses are not
      // picked up.
      Field[] clazzFields = clazz.getDeclaredFields();
      if (clazzFields != null) {
        for (Field field : clazzFields) {
          Column fieldAnnotation = field.getAnnotation(Column.class);
          if (fieldAnnotation != null) {
            ColumnInfo info = new ColumnInfo(field);
            columns.put(info.getName(), info);
          }
        }
      }

      // The array follows HashMap iteration order, not field declaration order, so callers must
      // not rely on column positions.
      int idx = 0;
      columnNames = new String[columns.size()];
      for(ColumnInfo columnInfo : columns.values()) {
        columnNames[idx++] = columnInfo.getName();
      }
    }

    public Class getClazz() {
      return clazz;
    }

    public String[] getColumnNames() {
      return columnNames;
    }

    /**
     * Returns the column info for a given columnName.
     * @param columnName
     * @return ColumnInfo for the given columnName or null of no column was found
     */
    public ColumnInfo getColumn(String columnName) {
      return columns.get(columnName);
    }

    /**
     * Returns a fresh list, so callers may modify it without touching the map.
     */
    public List<ColumnInfo> getColumns() {
      return new ArrayList<ColumnInfo>(columns.values());
    }
  }

  class TableInfo extends EntityInfo {
    private String name;
    private String[] idColumnNames;


    public TableInfo(Class clazz) {
      super(clazz);
      // The class must carry @Table; otherwise getAnnotation returns null and the name check
      // throws NullPointerException.
      Table tableAnnotation = (Table) clazz.getAnnotation(Table.class);
      if (!tableAnnotation.name().isEmpty()) {
        name = tableAnnotation.name();
      } else {
        name = clazz.getName();
      }

      List<String> idColumnNames = new LinkedList<String>();
      // Iterates over the already built columnNames, so super(clazz) must have run first; id
      // columns come out in the same HashMap order.
      for (String columnName : columnNames) {
        ColumnInfo columnInfo = getColumn(columnName);
        if (columnInfo.isId()) {
          idColumnNames.add(columnName);
        }
      }
      this.idColumnNames = idColumnNames.toArray(new String[idColumnNames.size()]);
    }

    public String[] getIdColumnNames() {
      return idColumnNames;
    }

    public String getName() {
      return name;
    }
  }

  class DatabaseInfo {
    private Class databaseClass;
    private String name;
    private int version;
    private Map<Class, TableInfo> tables;
    private Map<Class, EntityInfo> resultRows;

    public DatabaseInfo(Class databaseClass) {
      this.databaseClass = databaseClass;

      // databaseClass must carry @Database, or dbAnnotation is null and the next line throws
      // NullPointerException.
      Database dbAnnotation = (Database) databaseClass.getAnnotation(Database.class);
      this.name = dbAnnotation.name();
      this.version = dbAnnotation.version();
      Class[] databaseTableClasses = dbAnnotation.tables();

      tables = new HashMap<Class, TableInfo>();
      // A class listed twice maps to a single entry, the TableInfo built last.
      for (Class tableClass : databaseTableClasses) {
        TableInfo tableInfo = new TableInfo(tableClass);
        tables.put(tableClass, tableInfo);
      }

      Class[] databaseResultRowClasses = dbAnnotation.resultRows();
      resultRows = new HashMap<Class, EntityInfo>();
      for (Class resultRowClass : databaseResultRowClasses) {
        EntityInfo resultRowInfo = new EntityInfo(resultRowClass);
        resultRows.put(resultRowClass, resultRowInfo);
      }
    }

    public String getName() {
      return name;
    }

    public EntityInfo getResultRow(Class resultRow) {
      return resultRows.get(resultRow);
    }

    public TableInfo getTable(Class table) {
      return tables.get(table);
    }

    public List<TableInfo> getTables() {
      return new ArrayList<TableInfo>(tables.values());
    }

    public int getVersion() {
      return version;
    }
  }

  class ColumnInfo {
    enum ColumnType {
      BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, NUMBER, STRING, OBJECT
    }

    private Field field;
    private ColumnType type;
    private String sqlType;
    private String name;
    private boolean notNull;
    private boolean primaryKey;
    private boolean id;
    private String index;
    private ValueConverter converter;

    public ColumnInfo(Field field) {
      this.field = field;
      // Boxed and primitive forms map to the same ColumnType; only exactly Number gives NUMBER, so
      // a subclass such as BigDecimal falls through to OBJECT.
      Class<?> fieldClass = field.getType();
      if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
        this.type = ColumnType.BOOLEAN;
      } else if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
        this.type = ColumnType.BYTE;
      } else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
        this.type = ColumnType.SHORT;
      } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
        this.type = ColumnType.INTEGER;
      } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
        this.type = ColumnType.LONG;
      } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
        this.type = ColumnType.FLOAT;
      } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
        this.type = ColumnType.DOUBLE;
      } else if (fieldClass.equals(String.class)) {
        this.type = ColumnType.STRING;
      } else if (fieldClass.equals(Number.class)) {
        this.type = ColumnType.NUMBER;
      } else {
        this.type = ColumnType.OBJECT;
      }

      // Makes private fields readable and writable later through getField.
      field.setAccessible(true);
      Column annotation = field.getAnnotation(Column.class);
      if (!annotation.name().isEmpty()) {
        this.name = annotation.name();
      } else {
        this.name = field.getName();
      }
      index = annotation.index();
      notNull = annotation.notNull();
      primaryKey = annotation.primaryKey();
      id = annotation.id();

      // NullConverter is the default marker, so the lookup runs only when typeTemplate was set
      // explicitly.
      if (!annotation.typeTemplate().equals(ValueConverter.NullConverter.class)) {
        this.converter = DatabaseHelper.getConverter(annotation.typeTemplate());
      }

      // Without a converter, an explicit type wins; otherwise the type is derived from ColumnType.
      // NUMBER and OBJECT columns with no type leave sqlType null.
      if (converter == null) {
        // Use SqlType of annotation/Java class
        if (!annotation.type().isEmpty()) {
          this.sqlType = annotation.type();
        } else if (type.equals(ColumnType.BOOLEAN) ||
            type.equals(ColumnType.BYTE) ||
            type.equals(ColumnType.SHORT) ||
            type.equals(ColumnType.INTEGER) ||
            type.equals(ColumnType.LONG)) {
          // BOOLEAN values share the INTEGER storage type with the integral kinds, e.g. a boolean
          // field gets INTEGER.
          this.sqlType = "INTEGER";
        } else if (type.equals(ColumnType.FLOAT) ||
            type.equals(ColumnType.DOUBLE)) {
          this.sqlType = "FLOAT";
        } else if (type.equals(ColumnType.STRING)){
          this.sqlType = "TEXT";
        }

      }
    }

    public Field getField() {
      return field;
    }

    public ColumnType getType() {
      return type;
    }

    /**
     * Returns the index setting of the column, "none" by default.
     */
    public String getIndex() {
      return index;
    }

    public String getName() {
      return name;
    }

    public String getSqlType() {
      // The converter's SQL type overrides both the annotation type and the derived one, which is
      // why sqlType is left unset when a converter exists.
      if (converter != null) {
        return converter.getSqlType();
      } else {
        return sqlType;
      }
    }

    public ValueConverter getConverter() {
      return converter;
    }

    public boolean isId() {
      return id;
    }

    public boolean isNotNull() {
      return notNull;
    }

    public boolean isPrimaryKey() {
      return primaryKey;
    }
  }
}
