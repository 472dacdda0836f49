// Stand-in for the host server's field format: a named, typed column with default, flags and validators.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FieldFormat<T> implements Cloneable {
  public static final char STRING_FIELD = 'S';
  public static final char INTEGER_FIELD = 'I';
  public static final char LONG_FIELD = 'L';
  public static final char BOOLEAN_FIELD = 'B';
  public static final char DATE_FIELD = 'D';
  public static final char DATA_FIELD = 'A';
  public static final char TABLE_FIELD = 'T';
  public static final char COLOR_FIELD = 'C';

  private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  private String name;
  private char type;
  private String description;
  private Object defaultValue;
  private boolean nullable;
  private boolean hidden;
  private boolean readonly;
  private boolean inlineData;
  private String editor;
  private String editorOptions;
  private Map<Object, String> selectionValues;
  private boolean extendableSelectionValues;
  private List<FieldValidator> validators = new LinkedList<FieldValidator>();

  protected FieldFormat(String name, char type) {
    this.name = name;
    this.type = type;
  }

  public static <T> FieldFormat<T> create(String name, char type) {
    if("SILBDATC".indexOf(type) < 0) {
      throw new IllegalArgumentException("Unknown field type: " + type);
    }
    return new FieldFormat<T>(name, type);
  }

  public static <T> FieldFormat<T> create(String name, char type, String description) {
    FieldFormat<T> ff = create(name, type);
    ff.description = description;
    return ff;
  }

  public static <T> FieldFormat<T> create(String name, char type, String description, Object defaultValue) {
    FieldFormat<T> ff = create(name, type, description);
    ff.setDefault(defaultValue);
    return ff;
  }

  /**
   * Parses the encoded form: {@code <name><T>} followed by any of {@code <A=default>},
   * {@code <D=description>}, {@code <F=flags>} (N nullable, H hidden, R read-only, I inline data),
   * {@code <E=editor>}, {@code <O=editor options>} and {@code <V=<L=min max>>}.
   */
  public static <T> FieldFormat<T> create(String encoded) {
    List<String> parts = new LinkedList<String>();
    int depth = 0;
    int start = -1;
    for(int i = 0; i < encoded.length(); i++) {
      char c = encoded.charAt(i);
      if(c == '<') {
        if(depth++ == 0) {
          start = i + 1;
        }
      } else if(c == '>') {
        if(--depth == 0) {
          parts.add(encoded.substring(start, i));
        }
      }
    }
    if(parts.size() < 2 || parts.get(1).length() != 1) {
      throw new IllegalArgumentException("Illegal field format: " + encoded);
    }
    FieldFormat<T> ff = create(parts.get(0), parts.get(1).charAt(0));
    String defaultText = null;
    for(String part : parts.subList(2, parts.size())) {
      String value = part.length() > 2 ? part.substring(2) : "";
      switch(part.charAt(0)) {
        case 'A':
          defaultText = value;
          break;
        case 'D':
          ff.description = value;
          break;
        case 'E':
          ff.editor = value;
          break;
        case 'O':
          ff.editorOptions = value;
          break;
        case 'F':
          ff.nullable = value.contains("N");
          ff.hidden = value.contains("H");
          ff.readonly = value.contains("R");
          ff.inlineData = value.contains("I");
          break;
        case 'V':
          if(value.startsWith("<L=")) {
            String[] limits = value.substring(3, value.length() - 1).trim().split(" ");
            ff.addValidator(new LimitsValidator((Comparable) ff.valueFromString(limits[0]), (Comparable) ff.valueFromString(limits[1])));
          }
          break;
        default:
          throw new IllegalArgumentException("Illegal field format part: " + part);
      }
    }
    if(defaultText != null) {
      ff.defaultValue = ff.valueFromString(defaultText);
    }
    return ff;
  }

  public String getName() {
    return name;
  }

  public char getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  public FieldFormat<T> setDescription(String description) {
    this.description = description;
    return this;
  }

  public FieldFormat<T> setNullable(boolean nullable) {
    this.nullable = nullable;
    return this;
  }

  public FieldFormat<T> setEditor(String editor) {
    this.editor = editor;
    return this;
  }

  public FieldFormat<T> setEditorOptions(String editorOptions) {
    this.editorOptions = editorOptions;
    return this;
  }

  public FieldFormat<T> setInlineData(boolean inlineData) {
    this.inlineData = inlineData;
    return this;
  }

  public FieldFormat<T> setSelectionValues(Map selectionValues) {
    this.selectionValues = selectionValues == null ? null : new LinkedHashMap<Object, String>(selectionValues);
    return this;
  }

  public FieldFormat<T> addSelectionValue(Object value, String description) {
    if(selectionValues == null) {
      selectionValues = new LinkedHashMap<Object, String>();
    }
    selectionValues.put(convert(value), description);
    return this;
  }

  public FieldFormat<T> setExtendableSelectionValues(boolean extendable) {
    this.extendableSelectionValues = extendable;
    return this;
  }

  public FieldFormat<T> addValidator(FieldValidator validator) {
    validators.add(validator);
    return this;
  }

  public List<FieldValidator> getValidators() {
    return validators;
  }

  public FieldFormat<T> setDefault(Object value) {
    this.defaultValue = convert(value);
    return this;
  }

  /**
   * Tables and binary data are copied, so a record never shares its default with another record.
   * Binary data without a default is an empty holder whose bytes are absent.
   */
  public T getDefaultValue() {
    if(defaultValue == null) {
      if(nullable) {
        return null;
      }
      switch(type) {
        case STRING_FIELD:
          return (T) "";
        case INTEGER_FIELD:
          return (T) Integer.valueOf(0);
        case LONG_FIELD:
          return (T) Long.valueOf(0);
        case BOOLEAN_FIELD:
          return (T) Boolean.FALSE;
        case DATE_FIELD:
          return (T) new Date(0);
        case TABLE_FIELD:
          return (T) new DataTable();
        case DATA_FIELD:
          return (T) new Data();
        case COLOR_FIELD:
          return (T) Color.BLACK;
        default:
          return null;
      }
    }
    return (T) copy(defaultValue);
  }

  static Object copy(Object value) {
    if(value instanceof DataTable) {
      return ((DataTable) value).clone();
    }
    if(value instanceof Data) {
      return ((Data) value).clone();
    }
    if(value instanceof Date) {
      return new Date(((Date) value).getTime());
    }
    return value;
  }

  /**
   * Brings a value to this field's type: numbers are widened or narrowed, strings are parsed.
   */
  public Object convert(Object value) {
    if(value == null) {
      return null;
    }
    if(value instanceof String && type != STRING_FIELD) {
      return valueFromString((String) value);
    }
    switch(type) {
      case INTEGER_FIELD:
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value;
      case LONG_FIELD:
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
      case STRING_FIELD:
        return value.toString();
      case DATA_FIELD:
        return value instanceof byte[] ? new Data((byte[]) value) : value;
      default:
        return value;
    }
  }

  public Object valueFromString(String text) {
    if(text == null || (text.equals("null") && type != STRING_FIELD)) {
      return null;
    }
    try {
      switch(type) {
        case STRING_FIELD:
          return text;
        case INTEGER_FIELD:
          return Integer.valueOf(text.trim());
        case LONG_FIELD:
          return Long.valueOf(text.trim());
        case BOOLEAN_FIELD:
          return Boolean.valueOf(text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
        case DATE_FIELD:
          if(text.trim().matches("-?\\d+")) {
            return new Date(Long.parseLong(text.trim()));
          }
          return new SimpleDateFormat(DATE_PATTERN).parse(text.trim());
        case DATA_FIELD:
          return new Data(hexToBytes(text.trim()));
        case TABLE_FIELD:
          DataTable model = defaultValue instanceof DataTable ? (DataTable) defaultValue : new DataTable();
          return DataTable.parse(model.getFormat(), text);
        case COLOR_FIELD:
          return Color.decode(text.trim());
        default:
          return text;
      }
    } catch(ParseException | NumberFormatException ex) {
      throw new IllegalArgumentException("Illegal value for field '" + name + "': " + text, ex);
    }
  }

  public String valueToString(Object value) {
    if(value == null) {
      return "null";
    }
    switch(type) {
      case DATE_FIELD:
        return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
      case DATA_FIELD:
        byte[] bytes = ((Data) value).getData();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; bytes != null && i < bytes.length; i++) {
          sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
      case COLOR_FIELD:
        return String.format("#%06x", ((Color) value).getRGB() & 0xFFFFFF);
      default:
        return value.toString();
    }
  }

  private static byte[] hexToBytes(String hex) {
    byte[] res = new byte[hex.length() / 2];
    for(int i = 0; i < res.length; i++) {
      res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return res;
  }

  @Override
  public FieldFormat<T> clone() {
    try {
      FieldFormat<T> ff = (FieldFormat<T>) super.clone();
      ff.validators = new LinkedList<FieldValidator>(validators);
      ff.selectionValues = selectionValues == null ? null : new LinkedHashMap<Object, String>(selectionValues);
      return ff;
    } catch(CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof FieldFormat && name.equals(((FieldFormat) obj).name) && type == ((FieldFormat) obj).type;
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + type;
  }

  @Override
  public String toString() {
    return "<" + name + "><" + type + ">";
  }
}
