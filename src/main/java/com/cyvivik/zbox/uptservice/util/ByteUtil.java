package com.cyvivik.zbox.uptservice.util;

import app.protocol.MessageParser;
import app.util.SystemUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Big-endian byte helpers and the message body: [id 2 or 4 bytes] then items [tag 2][len 4][value].
 */
public class ByteUtil {

    public static short toShort(byte hi, byte lo) {
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static long toLong(byte[] b) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    public static short[] toShortArray(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = toShort(b[2 * i], b[2 * i + 1]);
        }
        return s;
    }

    public static byte[] shortsToBytes(short[] s) {
        if (s == null) {
            return null;
        }
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) (s[i] >> 8);
            b[2 * i + 1] = (byte) s[i];
        }
        return b;
    }

    public static String toHex(byte[] b) {
        return SystemUtils.bytesToHex(b);
    }

    /**
     * One item: the String form is UTF-8 plus a NUL byte (asString drops the last byte).
     */
    public static class MessageItem extends MessageParser.TlvItem {

        public MessageItem(int tag, byte value) {
            this(tag, new byte[]{value});
        }

        public MessageItem(int tag, int value) {
            this(tag, intToBytes(value));
        }

        public MessageItem(int tag, String value) {
            this(tag, (value + "\0").getBytes(StandardCharsets.UTF_8));
        }

        public MessageItem(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        public byte[] asBytes() {
            return value;
        }

        public int getValue() {
            return asInt();
        }
    }

    /**
     * A message body. The read cursor (takeBytes) packetises a body for sending; the write cursor
     * (append, load) fills a received one. checkHeader unpacks the id and the items.
     */
    public static class Message2 {
        public int msgId, msgType;
        private int ver;
        private byte[] data;
        private int readPos = 0, writePos = 0;
        private Map<Integer, MessageItem> items = new HashMap<>();

        public Message2(int size) {
            data = new byte[size];
        }

        public static Message2 create(int id, List<MessageItem> items, int idWidth, int ver) {
            int size = idWidth;
            if (items != null) {
                for (MessageItem item : items) {
                    size += 6 + item.value.length;
                }
            }
            Message2 msg = new Message2(size);
            msg.append(Arrays.copyOfRange(intToBytes(id), 4 - idWidth, 4));
            if (items != null) {
                for (MessageItem item : items) {
                    msg.append(shortToBytes((short) item.tag));
                    msg.append(intToBytes(item.value.length));
                    msg.append(item.value);
                    msg.items.put(item.tag, item);
                }
            }
            msg.msgId = msg.msgType = id;
            msg.ver = ver;
            return msg;
        }

        public int size() {
            return data.length;
        }

        public int getOffset() {
            return readPos;
        }

        public int remaining() {
            return data.length - readPos;
        }

        public byte[] takeBytes(int len) {
            byte[] b = Arrays.copyOfRange(data, readPos, readPos + len);
            readPos += len;
            return b;
        }

        public boolean isSent() {
            return readPos >= data.length;
        }

        public void append(byte[] b) {
            System.arraycopy(b, 0, data, writePos, b.length);
            writePos += b.length;
        }

        public boolean isComplete() {
            return writePos == data.length;
        }

        public void load(byte[] b, int len) {
            System.arraycopy(b, 0, data, 0, len);
            writePos = len;
        }

        public byte[] toBytes() {
            return data;
        }

        /** The raw id at the body start, or -1 if the body is shorter than the id. */
        public int readValue(int idWidth) {
            if (data.length < idWidth) {
                return -1;
            }
            return idWidth == 2 ? toShort(data[0], data[1]) & 0xFFFF : bytesToInt(data);
        }

        public String readString(int idWidth) {
            return String.valueOf(readValue(idWidth));
        }

        /** Unpacks the id and the items; false if the body is too short or an item overruns it. */
        public boolean checkHeader(int idWidth, int ver) {
            items.clear();
            msgId = msgType = readValue(idWidth);
            this.ver = ver;
            if (data.length < idWidth) {
                return false;
            }
            int pos = idWidth;
            while (pos < data.length) {
                if (data.length - pos < 6) {
                    return false;
                }
                int tag = toShort(data[pos], data[pos + 1]) & 0xFFFF;
                int len = bytesToInt(Arrays.copyOfRange(data, pos + 2, pos + 6));
                pos += 6;
                if (len < 0 || len > data.length - pos) {
                    return false;
                }
                items.put(tag, new MessageItem(tag, Arrays.copyOfRange(data, pos, pos + len)));
                pos += len;
            }
            return true;
        }

        public boolean hasItem(int tag) {
            return items.containsKey(tag);
        }

        public boolean isItemValid(int tag) {
            return hasItem(tag) && items.get(tag).value.length > 0;
        }

        /** A missing tag gives an empty item, never null. */
        public MessageItem getItem(int tag) {
            MessageItem item = items.get(tag);
            return item != null ? item : new MessageItem(tag, new byte[0]);
        }

        public String describe() {
            return "id:" + msgId + ", v:" + ver + ", len:" + data.length + ", items:" + items.size()
                    + ", head:" + toHex(Arrays.copyOf(data, Math.min(data.length, 10)));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Message2 && ((Message2) o).msgId == msgId;
        }

        @Override
        public int hashCode() {
            return msgId;
        }
    }
}
