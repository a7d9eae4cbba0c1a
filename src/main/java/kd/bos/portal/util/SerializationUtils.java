/*
 * Converts objects to and from JSON with two shared Jackson mappers. It also converts objects to
 * and from Java native serialization bytes and Base64, and byte arrays to and from comma-separated
 * decimal text. Both mappers share one date format and skip unknown JSON properties; omap2 also
 * leaves null properties out when writing, and toJsonString picks a mapper by a flag. The JSON
 * methods run inside a trace span tagged with the JSON text. JSON and native-serialization
 * failures are rethrown wrapped in RuntimeException.
 */
package kd.bos.portal.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * json工具类，基于jackson
 *
 */
public final class SerializationUtils {
    private static final String CONTENT = "content";
    /**
     * Used for every JSON read and for writes that keep null properties.
     */
    private static ObjectMapper omap = new ObjectMapper();
    private static ObjectMapper omap2;

    static {
        // Writes dates as yyyy-MM-dd HH:mm:ss. The anonymous subclass changes only parsing, so
        // that date-only text is accepted as well.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
            private static final long serialVersionUID = 1L;
            private SimpleDateFormat shortSDF = new SimpleDateFormat("yyyy-MM-dd");

            @Override
            public Date parse(String source) throws ParseException {
                // A null source yields a null date rather than an exception.
                if (source == null) {
                    return null;
                }
                // Input of ten characters or fewer, such as a yyyy-MM-dd value, is parsed with the
                // date-only pattern; longer input must match the full pattern. shortSDF is locked
                // because SimpleDateFormat keeps mutable state and is not thread-safe.
                if (source.length() <= 10) {
                    synchronized (shortSDF) {
                        return shortSDF.parse(source);
                    }
                }
                return super.parse(source);
            }
        };
        omap.setDateFormat(sdf);
        // Properties that appear in the JSON but not in the target type are skipped instead of
        // failing the read.
        omap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // 用于toJsonString，忽略为null的属性
        omap2 = new ObjectMapper();
        omap2.setDateFormat(sdf);
        omap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        omap2.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * json字符串转对象，适用于无泛型或其它带类型参数的场景，实例：<br>
     * <code> ClassType t = fromJsonString("json string",ClassType.class); </code>
     *
     * @param content
     *            json字符串
     * @param valueType
     *            类型
     * @return 转换后的对象，发生异常时抛出RuntimeException
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String content, Class<?> valueType) {
        // try-with-resources closes the span even when reading throws. The cast to T is unchecked,
        // so a mismatch between T and valueType shows up as a ClassCastException at the caller.
        try (TraceSpan span = Tracer.create("json", "fromJsonString");) {
            span.addTag(CONTENT, content);
            return (T) omap.readValue(content, valueType);
        } catch (JsonParseException ex) {
            throw new RuntimeException(ex);
        } catch (JsonMappingException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * json字符串转对象
     *
     * @param content
     * @param itemType
     * @return
     */
    public static List<?> fromJsonStringToList(String content, Class<?> itemType) {
        try (TraceSpan span = Tracer.create("json", "fromJsonString");) {
            span.addTag(CONTENT, content);
            // Building ArrayList<itemType> as the target lets Jackson convert each element to
            // itemType. With a raw List the elements would stay as generic maps.
            JavaType valueType = omap.getTypeFactory().constructParametricType(ArrayList.class, itemType);
            return omap.readValue(content, valueType);
        } catch (JsonParseException ex) {
            throw new RuntimeException(ex);
        } catch (JsonMappingException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 对象转json字符串，实例：<br>
     * <code> String json = toJsonString(new ClassType());</code>
     *
     * @param o
     * @return
     */
    public static String toJsonString(Object o) {
        // Defaults to dropping null properties.
        return toJsonString(o, true);
    }

    /**
     * 序列化为json字符串，inclusionNON_NULL为true时忽略为null的属性
     *
     * @param o
     * @param inclusionNON_NULL
     * @return
     */
    public static String toJsonString(Object o, boolean inclusionNON_NULL) {
        try (TraceSpan span = Tracer.create("json", "toJsonString");) {
            String result = null;
            ObjectMapper om = null;
            if (inclusionNON_NULL) {
                om = omap2;
            } else {
                om = omap;
            }
            try {
                result = om.writeValueAsString(o);
                // The tag is added only after serialization succeeds.
                span.addTag(CONTENT, result);
                return result;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * <pre>
     * 将byte数组转换为以英文逗号为分隔符的字符串
     * </pre>
     *
     * @param array
     * @return
     */
    public static String intArrayToString(byte[] array) {
        // Null and empty arrays both give null, not an empty string.
        if (array == null || array.length == 0) {
            return null;
        }
        // Bytes are signed, so {1, -2, 127} becomes "1,-2,127". Three characters per byte is only
        // an initial capacity guess.
        StringBuilder sb = new StringBuilder(array.length * 3);
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * <pre>
     * 将字符串转换为byte数组，字符串应该是以英文逗号作为分割符的
     * 例如：1,3,4
     * </pre>
     *
     * @param arrayString
     * @return
     */
    public static byte[] stringToIntArray(String arrayString) {
        if (StringUtils.isEmpty(arrayString)) {
            return null;
        }
        ArrayList<Byte> list = new ArrayList<>(Math.max(arrayString.length() / 3, 1));
        // Reverses intArrayToString. The -1 limit keeps trailing empty items, so "1,2," yields an
        // empty last item and Byte.parseByte throws NumberFormatException. Each item must be a
        // plain integer in -128..127 with no spaces.
        String[] items = arrayString.split("[,]", -1);
        for (String item : items) {
            list.add(Byte.parseByte(item));
        }
        byte[] rets = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rets[i] = list.get(i);
        }
        return rets;
    }

    /**
     * Uses Java native serialization, so o and everything it references must be Serializable.
     * Otherwise the NotSerializableException is wrapped in a RuntimeException.
     */
    public static byte[] toByte(Object o) {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            byte[] bytes = baos.toByteArray();
            return bytes;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses toByte. Null or malformed bytes, or a class missing from the classpath, come out as
     * a RuntimeException.
     */
    public static Object fromByte(byte[] bytes) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Standard Base64 of the toByte result; deSerializeFromBase64 reverses it.
     */
    public static String serializeToBase64(Object o) {
        return Base64.getEncoder().encodeToString(toByte(o));
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64String) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException directly, outside
        // fromByte's wrapping. The cast to T is unchecked.
        return (T) fromByte(Base64.getDecoder().decode(base64String));
    }
}
