package ValdaTor.Driver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Field sizes and byte conversions for the firmware data records. Every conversion here takes or
 * writes the high byte first; the readers reverse each stored field before calling toShort, toInt
 * or toFloat.
 */
public class DataConversion {
	public static final int byteLength = 1;
	public static final int shortLength = 2;
	public static final int intLength = 4;
	public static final int floatLength = 4;
	public static final int longLength = 8;

	public static short toShort(byte[] data) {
		return (short) (((data[0] & 0xff) << 8) | (data[1] & 0xff));
	}

	public static int toInt(byte[] data) {
		return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	}

	public static float toFloat(byte[] data) {
		return Float.intBitsToFloat(toInt(data));
	}

	public static byte[] toByta(short data) {
		return new byte[] { (byte) (data >> 8), (byte) data };
	}

	public static byte[] toByta(int data) {
		return new byte[] { (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data };
	}

	public static byte[] toByta(short[] data) {
		byte[] bytes = new byte[data.length * shortLength];
		for (int i = 0; i < data.length; i++) {
			System.arraycopy(toByta(data[i]), 0, bytes, i * shortLength, shortLength);
		}
		return bytes;
	}

	public static byte[] toByta(int[] data) {
		byte[] bytes = new byte[data.length * intLength];
		for (int i = 0; i < data.length; i++) {
			System.arraycopy(toByta(data[i]), 0, bytes, i * intLength, intLength);
		}
		return bytes;
	}

	/**
	 * Packs the instance fields of obj in declaration order, static and synthetic ones skipped:
	 * numbers high byte first, a byte as one byte, arrays element by element and other objects
	 * field by field.
	 */
	public static byte[] getBytes(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		write(out, obj);
		out.flush();
		return bytes.toByteArray();
	}

	private static void write(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			return;
		}
		if (value instanceof Byte) {
			out.writeByte((Byte) value);
		} else if (value instanceof Short) {
			out.writeShort((Short) value);
		} else if (value instanceof Integer) {
			out.writeInt((Integer) value);
		} else if (value instanceof Float) {
			out.writeFloat((Float) value);
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				write(out, Array.get(value, i));
			}
		} else {
			for (Field field : value.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				try {
					write(out, field.get(value));
				} catch (IllegalAccessException e) {
					throw new IOException(e);
				}
			}
		}
	}
}
