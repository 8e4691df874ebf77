/*
 * Keeps a static registry of reserved field definitions and wildcard-pattern "dynamic"
 * definitions, both filled by the static initializer. A field name is resolved in a fixed order:
 * first the reserved cache, then the per-path definition from the version service, then the first
 * matching dynamic pattern. That pattern's definition is cloned and renamed. The Document overload
 * of addField uses that resolution to turn one value into Lucene fields by type. These are an
 * indexed form, doc values for sorting, and a stored copy when the definition asks for one.
 */
package com.draledor.adf.grid.indexer.lucene;

import com.draledor.adf.grid.data.DataServiceFactory;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.indexer.AdfFieldType;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LatLonDocValuesField;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.LongRangeField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.BytesRef;

/*
    Field configuration help method
 */
public final class AdfFieldHelper {

  /**
   * Reserved definitions keyed by exact name; adding a definition with an existing name replaces
   * the earlier one.
   */
  private final static Map<String, AdfField> FIELD_CACHE = new HashMap<String, AdfField>();
  /**
   * Keys are anchored regexes. Insertion order is kept, so getDynamicField tries patterns in
   * registration order and the first match wins.
   */
  private final static Map<String, AdfField> DYNAMIC_FIELD_CACHE = new LinkedHashMap<>();

  static {
    addField(new AdfField("_id_", AdfFieldType.TEXT_STRINGS, true, true));
    addField(new AdfField("_region_path_", AdfFieldType.TEXT_STRINGS, false, false));
    addField(new AdfField(ReservedFields.DELETED_FLAG.fieldName(), AdfFieldType.BOOLEAN, true, false));
    addField(new AdfField("_text_", AdfFieldType.TEXT_GENERAL, true, false));

    addField(new AdfField(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName(), AdfFieldType.LONG, true, false));
    addField(new AdfField(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName(), AdfFieldType.LONG, true, false));
    addField(new AdfField(ReservedFields.TEMPORAL_VALID_FROM.fieldName(), AdfFieldType.LONG, true, false));
    addField(new AdfField(ReservedFields.TEMPORAL_VALID_TO.fieldName(), AdfFieldType.LONG, true, false));
    addField(new AdfField("_temporal_", AdfFieldType.TEMPORAL, true, false));

    addField(new AdfField("_location_", AdfFieldType.LOCATION, true, false));
    addField(new AdfField(ReservedFields.LOCATION_LATITUDE.fieldName(), AdfFieldType.DOUBLE, true, false));
    addField(new AdfField(ReservedFields.LOCATION_LONGITUDE.fieldName(), AdfFieldType.DOUBLE, true, false));
    addField(new AdfField(ReservedFields.UPDATE_TIME.fieldName(), AdfFieldType.LONG, true, false));

    // dynamic field
    addDynamicField(new AdfField("*", AdfFieldType.TEXT_STRINGS, true, false));
  }

  /**
   * Order follows HashMap iteration and is unspecified. An empty cache gives null, not an empty
   * array.
   */
  public static String[] listFieldNames() {
    if (!FIELD_CACHE.isEmpty()) {
      String[] arr = new String[FIELD_CACHE.size()];
      int index = 0;
      for (Map.Entry<String, AdfField> entry : FIELD_CACHE.entrySet()) {
        arr[index++] = entry.getKey();
      }
      return arr;
    }
    return null;
  }

  public static AdfField[] listFields() {
    if (!FIELD_CACHE.isEmpty()) {
      AdfField[] arr = new AdfField[FIELD_CACHE.size()];
      int index = 0;
      for (Map.Entry<String, AdfField> entry : FIELD_CACHE.entrySet()) {
        arr[index++] = entry.getValue();
      }
      return arr;
    }
    return null;
  }

  /**
   * Reserved names take precedence over per-path definitions. A version service is created on each
   * call that gets past the reserved cache.
   */
  public static AdfField getFieldInfo(String path, String fieldName) {
    if (FIELD_CACHE.containsKey(fieldName)) {
      return FIELD_CACHE.get(fieldName);
    }
    VersionService vs = DataServiceFactory.createVersionService();
    AdfField fd = vs.getFieldDef(path, fieldName);
    if (fd != null) {
      return fd;
    }
    return getDynamicField(fieldName);
  }

  /**
   * Same lookup order as getFieldInfo, but yields NONE instead of null when nothing matches.
   */
  public static AdfFieldType getFieldType(String path, String fieldName) {
    if (FIELD_CACHE.containsKey(fieldName)) {
      return FIELD_CACHE.get(fieldName).getFieldType();
    }
    VersionService vs = DataServiceFactory.createVersionService();
    AdfField fd = vs.getFieldDef(path, fieldName);
    if (fd != null) {
      return fd.getFieldType();
    }

    AdfField field = getDynamicField(fieldName);
    if (field != null) {
      return field.getFieldType();
    }

    return AdfFieldType.NONE;
  }

  public static void addField(AdfField field) {
    if (field == null || StringUtils.isEmpty(field.getName())) {
      return;
    }
    FIELD_CACHE.put(field.getName(), field);
  }

  /**
   * Each pattern is compiled on every call, and matches() requires the whole name to match.
   */
  public static AdfField getDynamicField(String fieldName) {
    Pattern p = null;
    for (Map.Entry<String, AdfField> entry : DYNAMIC_FIELD_CACHE.entrySet()) {
      p = Pattern.compile(entry.getKey());
      if (p.matcher(fieldName).matches()) {
        AdfField field = null;
        try {
          // The registered template is cloned so that renaming it to the concrete field name
          // leaves the "*" template untouched.
          field = entry.getValue().clone();
        } catch (CloneNotSupportedException e) {
          LogUtil.getCoreLog().error("clone adf field error {}", e);
          // Returning null here makes getFieldInfo return null, so the Document overload of
          // addField skips the value.
          return null;
        }
        field.setName(fieldName);
        return field;
      }
    }
    return null;
  }

  public static void addDynamicField(AdfField field) {
    if (field == null || StringUtils.isEmpty(field.getName())) {
      return;
    }
    String regex = field.getName();
    // For example, "user_*" becomes "^user_.*$", while an already anchored "^a*$" becomes "^a.*$"
    // and is kept as is. Other regex characters are not escaped, so "." in a name matches any
    // character.
    regex = regex.replace("*", ".*");
    if (regex.startsWith("^") && regex.endsWith("$")) {
      DYNAMIC_FIELD_CACHE.put(regex, field);
      return;
    }
    DYNAMIC_FIELD_CACHE.put("^"+regex+"$", field);
  }

  /**
   * Returns the same document it was given. An unresolved field or a null value leaves it
   * unchanged.
   */
  public static Document addField(Document doc, String path, String name, Object value) {
    AdfField field = getFieldInfo(path, name);
    if (field == null || value == null) {
      return doc;
    }

    switch (field.getFieldType()) {
      case TEXT_STRINGS:
      case TEXT_GENERAL: {
        Field.Store stored = (field.isStored() ? Field.Store.YES : Field.Store.NO);
        // Tokenization is left to the index's analyzer; under AdfAnalyzerFactory's wrapper only
        // "_text_" is split into words.
        doc.add(new TextField(name, value.toString(), stored));
        // the _text_ field gets no doc values
        if (!"_text_".equals(name) && !exceedMaxLength(value.toString())) {
          doc.add(new SortedDocValuesField(name, new BytesRef(value.toString())));
        }
        break;
      }
      case STRING:
      case BOOLEAN: {
        Field.Store stored = (field.isStored() ? Field.Store.YES : Field.Store.NO);
        // Indexed as one untokenized term; a BOOLEAN value is indexed as its string form, such as
        // "true".
        doc.add(new StringField(name, value.toString(), stored));
        if (!exceedMaxLength(value.toString())) {
          doc.add(new SortedDocValuesField(name, new BytesRef(value.toString())));
        }
        break;
      }
      case INTEGER: {
        // A non-integer string such as "4.2" throws NumberFormatException, which propagates to the
        // caller.
        int intValue = Integer.parseInt(value.toString());

        // The point supports exact and range queries, the doc values support sorting, and the
        // stored copy is added only when the definition is stored.
        IntPoint point = new IntPoint(name, intValue);
        NumericDocValuesField docValuesField = new NumericDocValuesField(name, intValue);

        doc.add(point);
        doc.add(docValuesField);
        if (field.isStored()) {
          doc.add(new StoredField(name, intValue));
        }
        break;
      }
      case FLOAT: {
        float floatValue = Float.parseFloat(value.toString());

        FloatPoint point = new FloatPoint(name, floatValue);
        FloatDocValuesField docValuesField = new FloatDocValuesField(name, floatValue);

        doc.add(point);
        doc.add(docValuesField);
        if (field.isStored()) {
          doc.add(new StoredField(name, floatValue));
        }
        break;
      }
      case DOUBLE: {
        double doubleValue = Double.parseDouble(value.toString());

        DoublePoint point = new DoublePoint(name, doubleValue);
        DoubleDocValuesField docValuesField = new DoubleDocValuesField(name, doubleValue);

        doc.add(point);
        doc.add(docValuesField);
        if (field.isStored()) {
          doc.add(new StoredField(name, doubleValue));
        }
        break;
      }
      case LONG: {
        long longValue = Long.parseLong(value.toString());

        LongPoint point = new LongPoint(name, longValue);
        NumericDocValuesField docValuesField = new NumericDocValuesField(name, longValue);

        doc.add(point);
        doc.add(docValuesField);
        if (field.isStored()) {
          doc.add(new StoredField(name, longValue));
        }
        break;
      }
      case TEMPORAL: {
        // The map must hold all four temporal keys, because unboxing a missing entry throws
        // NullPointerException.
        Map<String, Long> temporalAttrMap = (Map<String, Long>)value;

        long validFrom = temporalAttrMap.get(ReservedFields.TEMPORAL_VALID_FROM.fieldName());
        long validTo = temporalAttrMap.get(ReservedFields.TEMPORAL_VALID_TO.fieldName());
        long writtenTime = temporalAttrMap.get(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName());
        long writtenTimeEnd = temporalAttrMap.get(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName());
        // min
        long[] min = { validFrom, writtenTime };
        // max
        long[] max = { validTo, writtenTimeEnd };
        // Dimension 0 is valid time and dimension 1 is written time. For example, validFrom=100,
        // validTo=200, writtenTime=150 and writtenTimeEnd=300 give min {100,150} and max
        // {200,300}. The field name is always "_temporal_", and nothing is stored.
        doc.add(new LongRangeField("_temporal_", min, max));
        break;
      }
      case LOCATION: {
        // Both coordinate keys must be present. Lucene rejects a latitude outside -90..90 or a
        // longitude outside -180..180 with IllegalArgumentException.
        Map<String, Double> locationAttrMap = (Map<String, Double>)value;
        double latitude = locationAttrMap.get(ReservedFields.LOCATION_LATITUDE.fieldName());
        double longitude = locationAttrMap.get(ReservedFields.LOCATION_LONGITUDE.fieldName());

        // latitude, longitude
        LatLonPoint point = new LatLonPoint("_location_", latitude, longitude);
        LatLonDocValuesField docValuesField = new LatLonDocValuesField("_location_", latitude, longitude);

        doc.add(point);
        doc.add(docValuesField);
        break;
      }
      // NONE and any other type add nothing to the document.
      default:
        break;
    }
    return doc;
  }

  private static boolean exceedMaxLength(String str) {
    return str.length() >= 10000;
  }

}
