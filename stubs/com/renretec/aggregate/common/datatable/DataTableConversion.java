// Stand-in for the host server's conversion between beans and data tables (fields matched to bean properties by name).
package com.renretec.aggregate.common.datatable;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class DataTableConversion {
  public static DataTable beanToTable(Object bean, TableFormat format, boolean setReadOnlyFields) throws DataTableException {
    DataTable table = new DataTable(format);
    DataRecord rec = table.addRecord();
    for(PropertyDescriptor pd : properties(bean.getClass())) {
      Method getter = pd.getReadMethod();
      if(getter != null && format.hasField(pd.getName())) {
        try {
          rec.setValue(pd.getName(), getter.invoke(bean));
        } catch(Exception ex) {
          throw new DataTableException("Cannot read property '" + pd.getName() + "': " + ex, ex);
        }
      }
    }
    return table;
  }

  public static Object beanFromTable(DataTable table, Class beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException {
    if(table.getRecordCount() == 0) {
      throw new DataTableException("Table has no records");
    }
    return beanFromRecord(table.rec(), beanClass, format, setReadOnlyFields);
  }

  public static Object beanFromRecord(DataRecord rec, Class beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException {
    try {
      Object bean = beanClass.getDeclaredConstructor().newInstance();
      for(PropertyDescriptor pd : properties(beanClass)) {
        Method setter = pd.getWriteMethod();
        if(setter != null && rec.getFormat().hasField(pd.getName())) {
          Object value = rec.getValue(pd.getName());
          Class<?> type = setter.getParameterTypes()[0];
          if(value == null && type.isPrimitive()) {
            continue;
          }
          if(value instanceof Number && (type == int.class || type == Integer.class)) {
            value = ((Number) value).intValue();
          } else if(value instanceof Number && (type == long.class || type == Long.class)) {
            value = ((Number) value).longValue();
          }
          setter.invoke(bean, value);
        }
      }
      return bean;
    } catch(DataTableException ex) {
      throw ex;
    } catch(Exception ex) {
      throw new DataTableException("Cannot create " + beanClass.getName() + ": " + ex, ex);
    }
  }

  private static PropertyDescriptor[] properties(Class beanClass) throws DataTableException {
    try {
      BeanInfo info = Introspector.getBeanInfo(beanClass);
      return info.getPropertyDescriptors();
    } catch(IntrospectionException ex) {
      throw new DataTableException(ex.getMessage(), ex);
    }
  }
}
