/*
 * Turns device protocol messages into typed value objects. Most nested classes offer a static
 * parse that takes a Message2, copies its msgType into BaseMsg and reads numbered items into
 * public fields, building a new object on each call with no shared mutable state. Navigation
 * notices take a second step: NoticeMsg hands a raw byte payload to parseTlv, which splits it into
 * tagged TlvItem records that RouteGuidanceUpdateMsg or RouteGuidanceManeuverUpdateMsg map onto
 * fields by tag. TlvItem readers check the payload length and fall back to -1, an empty string or
 * null with a log line instead of throwing, and AudioCodec maps audio parameters onto Android
 * AudioFormat constants.
 */
package app.protocol;

import android.media.AudioFormat;

import app.util.SystemUtils;
import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;
import com.zjintelligent.commonlib.utils.log.Logger;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  消息解析器
 *
 */
public class MessageParser {

    /**
     * Common base for the message type that each subclass parser copies from the incoming
     * Message2; TlvItem, AudioCodec, ApInfo, CpModeChangeMsg and the two route update classes
     * don't extend it and carry no type.
     */
    public static class BaseMsg {
        public int msgType;
    }

    public static class ZboxErrMsg extends BaseMsg {
        public byte errCode = 0;

        /**
         * Reads item 0 with no hasItem check, so the message is expected to carry it.
         */
        public static ZboxErrMsg parse(Message2 msg) {
            ZboxErrMsg zboxErrMsg = new ZboxErrMsg();
            zboxErrMsg.msgType = msg.msgType;
            zboxErrMsg.errCode = msg.getItem(0).asByte();
            return zboxErrMsg;
        }

        @Override
        public String toString() {
            return "ZboxErrMsg{" +
                    "msgType=" + msgType +
                    ", errCode=" + errCode +
                    '}';
        }
    }

    /**
     * Every string field starts as an empty string, so a value the message doesn't carry shows up
     * as "" rather than null.
     */
    public static class ZBoxInfoMsg extends BaseMsg {

        public String channel = ""; // zbox 连接通道
        public String btName = "";
        public String airPlayName = "";  // airplay 名称
        public String airPlayPin = ""; // airplay pin码

        /**
         * Items 0 and 1 are the AirPlay name and pin; each is optional, and an absent one keeps
         * its empty default. Neither this method nor parseBtName sets channel.
         */
        public static ZBoxInfoMsg parse(Message2 msg) {
            ZBoxInfoMsg zboxInfoMsg = new ZBoxInfoMsg();
            zboxInfoMsg.msgType = msg.msgType;
            if (msg.hasItem(0)) {
                zboxInfoMsg.airPlayName = msg.getItem(0).asString();
            }
            if (msg.hasItem(1)) {
                zboxInfoMsg.airPlayPin = msg.getItem(1).asString();
            }

            return zboxInfoMsg;
        }

        /**
         * Reads a different layout in which item 0 is the Bluetooth name; the caller must pick
         * parse or parseBtName, since both read item 0 into different fields.
         */
        public static ZBoxInfoMsg parseBtName(Message2 msg) {
            ZBoxInfoMsg zboxInfoMsg = new ZBoxInfoMsg();
            zboxInfoMsg.msgType = msg.msgType;
            if (msg.hasItem(0)) {
                zboxInfoMsg.btName = msg.getItem(0).asString();
            }
            return zboxInfoMsg;
        }

        @Override
        public String toString() {
            return "ZBoxInfoMsg{" +
                    "msgType='" + msgType + '\'' +
                    ", channel='" + channel + '\'' +
                    ", btName='" + btName + '\'' +
                    ", airPlayN='" + airPlayName + '\'' +
                    ", airPlayP='" + airPlayPin + '\'' +
                    '}';
        }
    }
    /**
     * 版本信息
     */
    public static class VersionMsg extends BaseMsg {
        public String version = "";
        public boolean enabled = false;

        public static VersionMsg parse(Message2 msg) {
            VersionMsg versionMsg = new VersionMsg();
            versionMsg.msgType = msg.msgType;
            // Newlines become spaces before trimming, so "1.2\n" ends as "1.2" and "a\nb" becomes
            // "a b". Item 0 is read without a presence check.
            versionMsg.version = msg.getItem(0).asString().replace('\n', ' ').trim();
            if (msg.hasItem(1)) {
                // enabled is true only when item 1 reads as exactly 1; an absent item leaves it
                // false.
                versionMsg.enabled = msg.getItem(1).asByte() == 1;
            }

            return versionMsg;
        }

        /**
         * Performs the same steps and reads the same item layout as parse.
         */
        public static VersionMsg parseLegacy(Message2 msg) {
            VersionMsg versionMsg = new VersionMsg();
            versionMsg.msgType = msg.msgType;
            versionMsg.version = msg.getItem(0).asString().replace('\n', ' ').trim();
            if (msg.hasItem(1)) {
                versionMsg.enabled = msg.getItem(1).asByte() == 1;
            }

            return versionMsg;
        }

        @Override public String toString() {
            return "VersionMsg{" + "ver='" + version + '\'' + '}';
        }
    }

    /**
     * One record split out by parseTlv: tag is the 16-bit tag from the record header and value
     * holds only the payload bytes after the 4-byte header. The fixed-size readers interpret value
     * by its exact length and return a sentinel with a log line instead of throwing.
     */
    public static class TlvItem {
        public int tag;
        public byte[] value; // length是除去tag和length的字节数

        /**
         * Returns the single payload byte when value is exactly one byte long; any other length
         * logs and returns -1, so a stored 0xFF byte and a wrong-length value both read as -1.
         */
        public byte asByte() {
            if (value.length == 1) {
                return value[0];
            } else {
                if (value == null) {
                    Logger.log("msg", " convert2short, data is null !");
                } else if (value.length != 1) {
                    Logger.log("msg", " convert2short, data-len:" + value.length + ", not 1 !");
                }

                return -1;
            }
        }

        public String asString() {
            try {
                if (value != null && value.length > 0) {
                    // The last byte is left out of the decoded text: a 6-byte value yields text
                    // from its first 5 bytes, and a 1-byte value yields an empty string. Null or
                    // empty values also give an empty string.
                    return new String(value, 0, value.length - 1, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                Logger.error("msg", e);
            }
            return "";
        }

        /**
         * Accepts only a 4-byte value and hands it to ByteUtil.bytesToInt; any other length logs
         * and yields -1, which callers store as-is.
         */
        public int asInt() {
            if (value != null && value.length == 4) {
                return ByteUtil.bytesToInt(value);
            } else {
                if (value == null) {
                    Logger.log("msg", " convert2int, data is null !");
                } else if (value.length != 4) {
                    Logger.log("msg", " convert2int, data-len:" + value.length + ", not 4 !");
                }

                return -1;
            }
        }

        /**
         * Needs exactly 8 bytes for ByteUtil.toLong; any other length logs and returns -1, which
         * ends up in fields such as etaTime.
         */
        public long asLong() {
            if (value != null && value.length == 8) {
                return ByteUtil.toLong(value);
            } else {
                if (value == null) {
                    Logger.log("msg", " convert2int, data is null !");
                } else if (value.length != 8) {
                    Logger.log("msg", " convert2int, data-len:" + value.length + ", not 8 !");
                }

                return -1;
            }
        }

        /**
         * Combines the two payload bytes through ByteUtil.toShort; a value of any other length
         * yields -1.
         */
        public short asShort() {
            if (value != null && value.length == 2) {
                return ByteUtil.toShort(value[0], value[1]);
            } else {
                if (value == null) {
                    Logger.log("msg", " convert2short, data is null !");
                } else if (value.length != 2) {
                    Logger.log("msg", " convert2short, data-len:" + value.length + ", not 2 !");
                }

                return -1;
            }
        }

        /**
         * Accepts any even length, including zero, and converts it through ByteUtil.toShortArray;
         * an odd length such as 5 returns null, so a field assigned from it becomes null.
         */
        public short[] asShortArray() {
            if (value != null && (value.length % 2 == 0)) {
                return ByteUtil.toShortArray(value);
            } else {
                if (value == null) {
                    Logger.log("msg", " convert2short, data is null !");
                } else if (value.length % 2 != 0) {
                    Logger.log("msg", " convert2short, data-len:" + value.length + ", not times 2 !");
                }
                return null;
            }
        }
        /**
         * Formats value through SystemUtils.bytesToHex; the route parser uses it to log raw enum
         * payloads before converting them.
         */
        public String asHex() {
            return SystemUtils.bytesToHex(value);
        }
    }
    /**
     * Splits raw into consecutive records, each laid out as a 2-byte total length, a 2-byte tag
     * and then length minus 4 payload bytes, the total length counting the header. For example, a
     * record whose length field reads 6 carries a 2-byte value and the next record starts 6 bytes
     * later. raw must be non-null, and a buffer shorter than 4 bytes yields an empty list.
     */
    public static List<TlvItem> parseTlv(byte[] raw) {
        final List<TlvItem> items = new ArrayList<>();
        int len;
        // At least 4 bytes must remain to read a header, so trailing bytes fewer than that are
        // dropped without a log. i advances by len, which the range check below keeps at 4 or
        // more, so the loop always moves forward.
        for (int i = 0; i + 4 <= raw.length; i += len) {
            len = ByteUtil.toShort(raw[i], raw[i + 1]);
            // A length under 4 cannot hold its own header, and one past the buffer end would
            // overrun the copy. Either ends parsing, but items already collected are still
            // returned. A length that reads back as a negative short also fails len < 4.
            if (len < 4 || len > raw.length - i) {
                Logger.log("msg", " parseTlv, item-len:" + len + " at " + i + " out of range, packet-len:" + raw.length);
                break;
            }

            // A length of exactly 4 gives a zero-length value, which the readers handle by length:
            // asString returns empty and asByte returns -1.
            final byte[] value = new byte[len - 4];

            final TlvItem item = new TlvItem();
            item.tag = ByteUtil.toShort(raw[i + 2], raw[i + 3]);
            item.value = value;
            // The copy starts past the 4 header bytes; the range check above keeps i + len within
            // raw, so it stays inside the buffer.
            System.arraycopy(raw, i + 4, value, 0, value.length);
            items.add(item);

        }


        return items;
    }

    /**
     * 音频参数编码转换
     */
    public static class AudioCodec {
        /**
         * Only 8 maps to the 8-bit PCM encoding; every other bit count, including 24 or 0, falls
         * back to 16-bit.
         */
        public static int sampleSizeCode(int bits) {
            return bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        }

        public static String codecName(byte codec) {
            // Codes 0, 1 and 2 name PCM, AAC_LC and OPUS; any other code gives an empty string.
            return codec == 0 ? "PCM" : codec == 1 ? "AAC_LC" : codec == 2 ? "OPUS" : "";
        }

        public static int channelConfig(int channels) {
            // 1 maps to mono and 2 to stereo; any other count, such as 0 or 6, maps to the invalid
            // configuration constant.
            return channels != 1 ? channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_INVALID : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }

        public static int bytesPerSample(int code) {
            // Returns 1 only when code equals the 8-bit encoding; every other code, unknown ones
            // included, counts as 2 bytes.
            return code != AudioFormat.ENCODING_PCM_16BIT && code == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        }
    }

    /**
     * 路况更新信息 on 0x5201
     */
    public static class   RouteGuidanceUpdateMsg {

        public String currentRoadName = "";

        public byte routeGuidanceState;
        /**
         * 机动状态
         */
        public byte maneuverState;
        public byte distanceRemainingUnits;
        public String  destinationName = "";
        public int distanceRemaining;

        /**
         * 是否可以在app中被看到
         */
        public boolean visibleInApp;

        public byte distanceToNextUnits;
        public int distanceToNextManeuver;
        public short[] maneuverCurrentList;
        public long timeRemaining;
        public String distanceRemainingDisplayStr = "";
        public String distanceToNextDisplayStr = "";
        public long etaTime;

        public short maneuverCount;

        /** 组件id */
        private short[] componentId;

        public String getDistanceRemainingDisplayStr() {
            return distanceRemainingDisplayStr;
        }

        /**
         * Splits raw with parseTlv and maps tags 0 to 15 onto fields; unknown tags are skipped and
         * a repeated tag overwrites the earlier value. A tag that never appears leaves its field
         * at the default: empty string for names, 0 or false for numbers, null for the arrays. A
         * malformed record stops parsing but keeps the fields filled so far.
         */
        public static RouteGuidanceUpdateMsg parse(byte[] raw) {
            Logger.log("msg", " packet-Len:" + raw.length);

            RouteGuidanceUpdateMsg msg = new RouteGuidanceUpdateMsg();

            List<TlvItem> items = parseTlv(raw);

            for (TlvItem item : items) {
                switch (item.tag) {
                    case 0:
                        // An odd-length value makes asShortArray return null here.
                        msg.componentId = item.asShortArray();
                        break;
                    case 1: // RouteGuidanceState,enum
                        Logger.log("msg", " RouteGuidanceState, enum data:" + item.asHex());
                        msg.routeGuidanceState = item.asByte();
                        break;
                    case 2: // ManeuverState,enum
                        Logger.log("msg", " ManeuverState,enum data:" + item.asHex());
                        msg.maneuverState = item.asByte();
                        break;
                    case 3: // CurrentRoadName,string
                        msg.currentRoadName = item.asString();
                        break;
                    case 4: // DestinationName ,string
                        msg.destinationName = item.asString();
                        break;
                    case 5: // EstimatedTimeOfArrival_ETA
                        // asLong returns -1 unless the value is exactly 8 bytes, so a short ETA
                        // record stores -1 rather than 0.
                        msg.etaTime = item.asLong();
                        break;
                    case 6: // TimeRemainingToDestination
                        msg.timeRemaining = item.asLong();
                        break;
                    case 7: // DistanceRemaining
                        msg.distanceRemaining = item.asInt();
                        break;
                    case 8: // DistanceRemainingDisplayStr,string
                        msg.distanceRemainingDisplayStr = item.asString();
                        break;
                    case 9: // DistanceRemainingDisplayUnits ,enum
                        Logger.log("msg", " DistanceRemainingDisplayUnits ,enum data:" + item.asHex());
                        msg.distanceRemainingUnits = item.asByte();
                        break;
                    case 10: // DistanceToNextManeuver
                        msg.distanceToNextManeuver = item.asInt();
                        break;
                    case 11: // DistanceToNextManeuverDisplayStr,string
                        msg.distanceToNextDisplayStr = item.asString();
                        break;
                    case 12: // DistanceToNextManeuverDisplayUnits ,enum
                        Logger.log("msg", " DistanceToNextManeuverDisplayUnits ,enum data:" + item.asHex());
                        msg.distanceToNextUnits = item.asByte();
                        break;
                    case 13: // RouteGuidanceManeuverCurrentList
                        Logger.log("msg", " RouteGuidanceManeuverCurrentList ,enum data:" + item.asHex());
                        msg.maneuverCurrentList = item.asShortArray();
                        break;
                    case 14: // RouteGuidanceManeuverCount
                        // A count that is not exactly 2 bytes is stored as -1.
                        msg.maneuverCount = item.asShort();
                        break;
                    case 15: // RouteGuidanceVisibleInApp ,bool 1true
                        Logger.log("msg", " RouteGuidanceVisibleInApp ,bool data:" + item.asHex());
                        // Only a single byte equal to 1 counts as visible; 0, any other value or a
                        // wrong-length item (asByte gives -1) yields false.
                        msg.visibleInApp = item.asByte() == 0x01;
                        break;
                }
            }

            return msg;
        }

        @Override public String toString() {
            return "RouteGuidanceUpdateMsg{" +
                    "RouteGuidanceDisplayComponentID=" + Arrays.toString(componentId) +
                    ", RouteGuidanceState=" + routeGuidanceState +
                    ", ManeuverState=" + maneuverState +
                    ", CurrentRoadName='" + currentRoadName + '\'' +
                    ", DestinationName='" + destinationName + '\'' +
                    ", EstimatedTimeOfArrival_ETA=" + etaTime +
                    ", TimeRemainingToDestination=" + timeRemaining +
                    ", DistanceRemaining=" + distanceRemaining +
                    ", DistanceRemainingDisplayStr='" + distanceRemainingDisplayStr+ '\'' +
                    ", DistanceRemainingDisplayUnits=" + distanceRemainingUnits +
                    ", DistanceToNextManeuver=" + distanceToNextManeuver +
                    ", DistanceToNextManeuverDisplayStr='" + distanceToNextDisplayStr + '\'' +
                    ", DistanceToNextManeuverDisplayUnits=" + distanceToNextUnits +
                    ", RouteGuidanceManeuverCurrentList='" + Arrays.toString(maneuverCurrentList) + '\'' +
                    ", RouteGuidanceManeuverCount=" + maneuverCount +
                    ", RouteGuidanceVisibleInApp=" + visibleInApp +
                    '}';
        }
    }

    /**
     * 机动信息更新 on 0x5202  RouteGuidanceManeuverUpdateMsg
     */
    public static class RouteGuidanceManeuverUpdateMsg {

        private String maneuverDescription = "";
        private byte maneuverType;
        private String afterManeuverRoadName = "";
        private int distanceBetweenManeuver;
        private String distanceDisplayStr = "";
        private byte distanceDisplayUnits;
        private byte drivingSide;
        private byte junctionType;

        /**
         * Starts as a one-element array holding 180, so a message without tag 10 still yields a
         * non-null angle list; a tag 10 with an odd length replaces it with null.
         */
        private short[] junctionElementAngle = {180};

        private short junctionElementExitAngle;

        private short[] displayComponentId;
        public short index;

        /**
         * Follows the same tag-to-field pattern as RouteGuidanceUpdateMsg.parse over tags 0 to 11:
         * unknown tags are ignored, repeats overwrite, and a malformed record ends parsing with
         * earlier fields kept.
         */
        public static RouteGuidanceManeuverUpdateMsg parse(byte[] raw) {
            Logger.log("msg", " packet-Len:" + raw.length);

            RouteGuidanceManeuverUpdateMsg msg = new RouteGuidanceManeuverUpdateMsg();

            List<TlvItem> items = parseTlv(raw);

            for (TlvItem item : items) {
                switch (item.tag) {
                    case 0:  // RouteGuidanceManeuverComponentID ,数组
                        msg.displayComponentId = item.asShortArray();
                        break;
                    case 1: // Index , number
                        // index needs a 2-byte value; any other length stores -1.
                        msg.index = item.asShort();
                        break;
                    case 2: // ManeuverDescription,string
                        msg.maneuverDescription = item.asString();
                        break;
                    case 3: // ManeuverType,enum
                        msg.maneuverType = item.asByte();
                        break;
                    case 4: // AfterManeuverRoadName,string
                        msg.afterManeuverRoadName = item.asString();
                        break;
                    case 5: // DistanceBetweenManeuver
                        msg.distanceBetweenManeuver = item.asInt();
                        break;
                    case 6: // DistanceBetweenManeuverDisplayStr,string
                        msg.distanceDisplayStr = item.asString();
                        break;
                    case 7: // DistanceBetweenManeuverDisplayUnits ,enum
                        msg.distanceDisplayUnits = item.asByte();
                        break;
                    case 8: // DrivingSide ,enum
                        msg.drivingSide = item.asByte();
                        break;
                    case 9: // JunctionType,enum
                        msg.junctionType = item.asByte();
                        break;
                    case 10: // JunctionElementAngle,short数组
                        msg.junctionElementAngle = item.asShortArray();
                        break;
                    case 11: // JunctionElementExitAngle ,short
                        msg.junctionElementExitAngle = item.asShort();
                        break;
                }
            }

            return msg;
        }

        public int getDistanceBetweenManeuver() {
            return distanceBetweenManeuver;
        }

        /**
         * Returns the internal array itself, so changes the caller makes show up in this message.
         */
        public short[] getJunctionElementAngle() {
            return junctionElementAngle;
        }

        public short getJunctionElementExitAngle() {
            return junctionElementExitAngle;
        }

        @Override public String toString() {
            return "RouteGuidanceManeuverUpdateMsg{" +
                    "RouteGuidanceDisplayComponentID=" + Arrays.toString(ByteUtil.shortsToBytes(displayComponentId)) +
                    ", Index=" + index +
                    ", ManeuverDescription='" + maneuverDescription + '\'' +
                    ", ManeuverType=" + maneuverType +
                    ", AfterManeuverRoadName='" + afterManeuverRoadName + '\'' +
                    ", DistanceBetweenManeuver=" + distanceBetweenManeuver +
                    ", DistanceBetweenManeuverDisplayStr='" + distanceDisplayStr + '\'' +
                    ", DistanceBetweenManeuverDisplayUnits=" + distanceDisplayUnits +
                    ", DrivingSide=" + drivingSide +
                    ", JunctionType=" + junctionType +
                    ", JunctionElementAngle=" + Arrays.toString(ByteUtil.shortsToBytes(junctionElementAngle)) +
                    ", JunctionElementExitAngle=" + junctionElementExitAngle +
                    '}';
        }

        public String getManeuverDescription() {
            return maneuverDescription;
        }
    }

    /**
     * 通知信息
     */

    public static class NoticeMsg extends BaseMsg {
        /** 通知类型, 0x07 携带导航数据, 0x08 携带文本 */
        public byte noticeType;

        /** tag-7, 导航数据 */
        public short routeType;

        /** 路况更新信息 on 0x5201 */
        public RouteGuidanceUpdateMsg routeGuidanceUpdateMsg;

        /** 机动信息更新 on 0x5202  */
        public RouteGuidanceManeuverUpdateMsg routeGuidanceManeuverUpdateMsg;

        public String noticeText;

        /**
         * Item 0 picks the layout: type 0x07 reads a route type from item 1 and route bytes from
         * item 2, type 0x08 reads text from item 3, and any other type keeps only noticeType. Item
         * 0 is read without a presence check.
         */
        public static NoticeMsg parse(Message2 msg) {
            NoticeMsg noticeMsg = new NoticeMsg();
            noticeMsg.msgType = msg.msgType;
            noticeMsg.noticeType = msg.getItem(0).asByte();

            if (noticeMsg.noticeType == 0x07) {  // 导航数据
                if (msg.hasItem(1)) {
                    // routeType must be set before parseRouteData runs, since that method
                    // dispatches on it; without item 1 it stays 0 and no route sub-message is
                    // built.
                    noticeMsg.routeType = msg.getItem(1).asShort();
                }
                if (msg.hasItem(2)) {
                    noticeMsg.parseRouteData(msg.getItem(2).asBytes());
                }
            } else if (noticeMsg.noticeType == 0x08) {
                if (msg.hasItem(3)) {
                    noticeMsg.noticeText = msg.getItem(3).asString();
                }
            }
            return noticeMsg;
        }

        /**
         * Builds at most one of the two route sub-messages: 0x5201 fills routeGuidanceUpdateMsg
         * and 0x5202 fills routeGuidanceManeuverUpdateMsg. It does nothing unless noticeType is
         * 0x07, and any other routeType leaves both null. Called again with new data, it replaces
         * the matching field.
         */
        public void parseRouteData(byte[] data) {
            if (noticeType != 0x07) {
                return;
            }
            if (routeType == 0x5201) {
                Logger.log("msg", " msg type , 0x5201");
                routeGuidanceUpdateMsg = RouteGuidanceUpdateMsg.parse(data);
            } else if (routeType == 0x5202) {
                Logger.log("msg", " msg type , 0x5202");
                routeGuidanceManeuverUpdateMsg = RouteGuidanceManeuverUpdateMsg.parse(data);
            }
        }

        @Override public String toString() {
            return "NoticeMsg{" + "msgType='" + Arrays.toString(ByteUtil.intToBytes(msgType)) + '\'' +
                    ", noticeMsg='" + noticeType + '\'' +
                    ", routeType='" + Arrays.toString(ByteUtil.intToBytes(routeType)) + '\'' +
                    ", routeGuidanceUpdateMsg=" + routeGuidanceUpdateMsg +
                    ", routeGuidanceManeuverUpdateMsg=" + routeGuidanceManeuverUpdateMsg +
                    '}';
        }
    }

    /** 升级数据请求 */
    public static class UpdateDataReqMsg extends BaseMsg {

        public int length;

        public static UpdateDataReqMsg parse(Message2 msg) {
            UpdateDataReqMsg updateDataReqMsg = new UpdateDataReqMsg();
            updateDataReqMsg.msgType = msg.msgType;
            // Item 0 is read as an int with no presence check.
            updateDataReqMsg.length = msg.getItem(0).asInt();
            return updateDataReqMsg;
        }

        @Override public String toString() {
            return "UpdateDataReqMsg{" + " len=" + length + '}';
        }
    }

    /**
     * AOA 通道数据包
     */
    public static class AoaDataMsg extends BaseMsg {
        public byte[] data;

        public static AoaDataMsg parse(Message2 msg) {
            AoaDataMsg aoaDataMsg = new AoaDataMsg();
            aoaDataMsg.msgType = msg.msgType;
            // Without item 0 the data field stays null, which toString prints as null.
            if (msg.hasItem(0)) {
                aoaDataMsg.data = msg.getItem(0).asBytes();
            }

            return aoaDataMsg;
        }

        @Override public String toString() {

            String dataStr;
            if (data == null) {
                dataStr = " null";
            } else if (data.length > 50) {
                // Only the first 50 bytes are printed, so a 1000-byte packet logs 50 values.
                dataStr = Arrays.toString(Arrays.copyOfRange(data, 0, 50));
            } else {
                dataStr = Arrays.toString(data);
            }

            return "AOADataMsg{" + "msgType=" + msgType + ", data=" + dataStr + '}';
        }
    }

    /**
     * 热点信息
     */
    public static class ApInfo {
        public String ssid;
        public String mac;
        public int dbms;
        public byte status;
        public byte flags;
        public int frequency;

        @Override public String toString() {
            return "ApInfo{" + "ssid='" + ssid + '\'' +
                    ", mac='" + mac + '\'' +
                    ", dbms=" + dbms +
                    ", status=" + status +
                    ", flags=" + flags +
                    ", frequency=" + frequency +
                    '}';
        }
    }

    /**
     * 音频数据通知
     */
    public static class AudioDataMsg extends BaseMsg {
        /**
         * Bits per sample, set to 16 by parse and read by getDuration; bitDepth holds the
         * AudioFormat code for the same value.
         */
        public int bitDepthRaw;
        public int sampleRate;
        /**
         * Raw channel number from item 1. channelConfig holds the mapped code for the same value.
         */
        public int channelCount;
        public int channelConfig;
        /** PCM位宽代码. 3: 8bit, 2: 16bit */
        public int bitDepth;
        public byte[] data;
        public int streamType;

        /**
         * Gives the playback length of data in milliseconds: bytes times 1000, divided by bytes
         * per sample (bitDepthRaw / 8 in integer division), channel count and sample rate. For
         * 3200 bytes of 16-bit stereo at 16000 Hz that is 3200 × 1000 / 2 / 2 / 16000 = 50 ms.
         * Null data or a zero bit depth, channel count or sample rate returns 0.
         */
        public float getDuration() {
            if (data != null && bitDepthRaw != 0 && channelCount != 0 && sampleRate != 0) {
                return data.length * 1000.0F
                        / (bitDepthRaw / 8)
                        / channelCount
                        / sampleRate;
            }
            return 0;
        }

        /**
         * Returns null, not an empty message, when item 2 (the audio payload) is absent, so
         * callers must check the result. Otherwise items 0 and 1 are read without presence checks
         * as sample rate and channel count, and item 3 sets streamType when present.
         */
        public static AudioDataMsg parse(Message2 msg) {

            // 如果音频数据为空, 则不做后续处理
            if (!msg.hasItem(2)) {
                Logger.log("zj", " AudioData No Audio-Data. ");
                return null;
            }

            AudioDataMsg audioDataMsg = new AudioDataMsg();
            audioDataMsg.msgType = msg.msgType;
            audioDataMsg.sampleRate = msg.getItem(0).asInt();
            audioDataMsg.channelCount = msg.getItem(1).asInt();
            // Item 1 is read a second time and mapped through AudioCodec.channelConfig, so
            // channelCount keeps a raw 2 while channelConfig holds the stereo constant.
            audioDataMsg.channelConfig = AudioCodec.channelConfig(msg.getItem(1).asInt());
            if (msg.hasItem(2)) {
                audioDataMsg.data = msg.getItem(2).asBytes();
            }
            if (msg.hasItem(3)) {
                audioDataMsg.streamType = msg.getItem(3).asInt();
            }
            // Bit depth is not taken from the message; every parsed packet is stamped 16-bit,
            // giving 2 bytes per sample in getDuration and the 16-bit encoding code in bitDepth.
            audioDataMsg.bitDepthRaw = BITSAMPLESIZE;
            audioDataMsg.bitDepth = AudioCodec.sampleSizeCode(BITSAMPLESIZE);
            return audioDataMsg;
        }

        private static final int BITSAMPLESIZE = 16;

        /**
         * Only streamType 1 counts as a start; an absent item 3 leaves 0.
         */
        public boolean isStart() {
            return streamType == 1;
        }

        /**
         * Copies the format fields and streamType but not data or msgType, so the copy has a null
         * payload and type 0.
         */
        @Override public AudioDataMsg clone() {
            AudioDataMsg clone = new AudioDataMsg();
            clone.bitDepthRaw = bitDepthRaw;
            clone.channelCount = channelCount;
            clone.sampleRate = sampleRate;
            clone.channelConfig = channelConfig;
            clone.bitDepth = bitDepth;
            clone.streamType = streamType;
            return clone;
        }

        @Override public String toString() {
            return "AudioData{" + " sT =" + streamType +
                    ", sa=" + sampleRate +
                    ", l=" + (data == null ? 0 : data.length) +
                    ", rC=" + channelCount +
                    ", c=" + channelConfig +
                    ", rB=" + bitDepthRaw +
                    ", b=" + bitDepth +
                    '}';
        }
    }


    /**
     * 视频数据通知
     */
    public static class VideoDataMsg extends BaseMsg {
        public int height;
        public int width;
        public boolean isIFrame;
        public byte[] data;

        public static VideoDataMsg parse(Message2 msg) {
            VideoDataMsg videoDataMsg = new VideoDataMsg();
            videoDataMsg.msgType = msg.msgType;
            // Items 0, 1 and 2 are read in fixed order as width, height and payload, all without
            // presence checks.
            videoDataMsg.width = msg.getItem(0).asInt();
            videoDataMsg.height = msg.getItem(1).asInt();
            videoDataMsg.data = msg.getItem(2).asBytes();
            return videoDataMsg;
        }

        @Override public String toString() {
            return "VideoData{" + "length=" + (data == null ? 0 : data.length) +
                    ", ifIFrame=" + isIFrame + ", height=" + height + ", width=" + width + '}';
        }
    }

    /**
     * 导航方向盘多媒体控制
     */
    public static class HardKeyMsg extends BaseMsg {
        public int keyValue = 0;
        public String state = ""; // DOWN/UP
        public static HardKeyMsg parse(Message2 msg) {
            HardKeyMsg hardKeyMsg = new HardKeyMsg();
            hardKeyMsg.msgType = msg.msgType;
            // Item 0 is the press state mapped through keyState and item 1 the key code read as an
            // int.
            hardKeyMsg.state = keyState(msg.getItem(0).asByte());
            hardKeyMsg.keyValue = msg.getItem(1).asInt();
            return hardKeyMsg;
        }
        /**
         * 0 gives UP and 1 gives DOWN; any other byte yields an empty string rather than an error.
         */
        public static String keyState(byte state) {
            String str = "";
            switch (state) {
                case 0x00:
                    str = "UP";
                    break;
                case 0x01:
                    str = "DOWN";
                    break;
            }
            return str;
        }

        @Override public String toString() {
            return "HardKeyMsg{" +
                    "msgType='" + ByteUtil.toHex(ByteUtil.intToBytes(msgType)) + '\'' +
                    ", keyValue='" + ByteUtil.toHex(ByteUtil.intToBytes(keyValue)) + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }

    /**
     * Doesn't extend BaseMsg, so it carries no message type; parse reads five fixed items, 0 to 4,
     * each as one byte without presence checks.
     */
    public static class CpModeChangeMsg {
        public byte pcMode;
        public byte tbtMode;
        public byte spMode;
        public int mainAudio;
        public int auxAudio;

        public static CpModeChangeMsg parse(Message2 msg) {
            CpModeChangeMsg cpModeChangeMsg = new CpModeChangeMsg();
            cpModeChangeMsg.pcMode = msg.getItem(0).asByte();
            cpModeChangeMsg.tbtMode = msg.getItem(1).asByte();
            cpModeChangeMsg.spMode = msg.getItem(2).asByte();
            // mainAudio and auxAudio are ints filled from bytes, so the byte is sign-extended: a
            // byte 0xFF becomes -1, not 255.
            cpModeChangeMsg.mainAudio = msg.getItem(3).asByte();
            cpModeChangeMsg.auxAudio = msg.getItem(4).asByte();

            return cpModeChangeMsg;
        }

        @Override public String toString() {
            return "CPModeChangeMsg{" + "pc=" + pcMode + ", tbt=" + tbtMode + ", sp=" + spMode +
                    ", ma=" + mainAudio + ", aa=" + auxAudio + '}';
        }
    }

    /**
     * 手机端麦克风采集音频请求
     */
    public static class MicReqMsg extends BaseMsg {

        public int bits;
        public int channels;
        public int length;
        public int sampleRate;
        public String type;

        public static MicReqMsg parse(Message2 msg) {
            MicReqMsg micReqMsg = new MicReqMsg();
            micReqMsg.msgType = msg.msgType;
            micReqMsg.sampleRate = msg.getItem(0).asInt();
            // channels holds the AudioCodec configuration constant, not the count: a raw 1 becomes
            // the mono constant and 3 the invalid one.
            micReqMsg.channels = AudioCodec.channelConfig(msg.getItem(1).asInt());
            micReqMsg.length = msg.getItem(2).asInt();
            // bits is an encoding code fixed by BITSAMPLESIZE, and type is always "PCM" because
            // codecName gets 0; neither comes from the message.
            micReqMsg.bits = AudioCodec.sampleSizeCode(BITSAMPLESIZE);
            micReqMsg.type = AudioCodec.codecName((byte) 0);
            return micReqMsg;
        }

        private static final int BITSAMPLESIZE = 16;

        @Override public String toString() {
            return "MicReqMsg{" + ", type='" + type + '\'' +
                    ", sample=" + sampleRate +
                    ", channels=" + channels +
                    ", bits=" + bits +
                    ", length=" + length +
                    '}';
        }
    }

    /**
     * 系统状态
     */
    public static class StateMsg extends BaseMsg {

        public short state;


        public static StateMsg parse(Message2 msg) {
            StateMsg stateMsg = new StateMsg();
            stateMsg.msgType = msg.msgType;
            // The byte from item 0 is widened into a short, so a byte 0xFF becomes -1.
            stateMsg.state = msg.getItem(0).asByte();
            return stateMsg;
        }
        /**
         * Performs the same steps as parse.
         */
        public static StateMsg parseLegacy(Message2 msg) {
            StateMsg stateMsg = new StateMsg();
            stateMsg.msgType = msg.msgType;
            stateMsg.state = msg.getItem(0).asByte();
            return stateMsg;
        }


        @Override public String toString() {
            return "StateMsg{" +
                    "state='" + state + '\'' +
                    '}';
        }
    }

    /**
     * 连接状态变化 连接/配对
     */
    public static class BtToLinkChangedMsg extends BaseMsg {
        public String name;
        public String mac;
        /** 配对码 */
        public String pairCode;
        public byte linkResult;

        public static BtToLinkChangedMsg parse(Message2 msg) {
            BtToLinkChangedMsg btMsg = new BtToLinkChangedMsg();
            // msgType must be set first, because the is* checks below read it to choose the item
            // layout.
            btMsg.msgType = msg.msgType;
            // Type 15 reads name and mac from items 0 and 1; type 16 shifts them to items 1 and 2
            // after the result byte in item 0; type 17 reads the pair code and mac. Any other type
            // keeps only msgType, leaving the rest null or 0.
            if (btMsg.isLinking()) { // 连接中
                if (msg.hasItem(0)) {
                    btMsg.name = msg.getItem(0).asString();
                }
                if (msg.hasItem(1)) {
                    btMsg.mac = msg.getItem(1).asString();
                }
            } else if (btMsg.isLinkRes()) {  // 连接结果
                if (msg.hasItem(0)) {
                    btMsg.linkResult = msg.getItem(0).asByte();
                }
                if (msg.hasItem(1)) {
                    btMsg.name = msg.getItem(1).asString();
                }
                if (msg.hasItem(2)) {
                    btMsg.mac = msg.getItem(2).asString();
                }
            } else if (btMsg.isToPair()) { // 配对码
                if (msg.hasItem(0)) {
                    btMsg.pairCode = msg.getItem(0).asString();
                }
                if (msg.hasItem(1)) {
                    btMsg.mac = msg.getItem(1).asString();
                }
            }
            return btMsg;
        }

        @Override public String toString() {
            // The three checks compare msgType against different values, so at most one label
            // applies; any other type prints an empty label.
            String msgDesc = "";
            if (isLinking()) {
                msgDesc = "linking";
            }
            if (isLinkRes()) {
                msgDesc = "link-res";
            }
            if (isToPair()) {
                msgDesc = "to-pair";
            }
            return "BtToLinkChangedMsg{" +
                    "msgType='" + msgDesc +
                    '\'' + "name='" + name + '\'' +
                    ", mac='" + mac + '\'' +
                    ", pairCode='" + pairCode + '\'' +
                    ", linkResult=" + linkResult +
                    '}';
        }

        /**
         * 15, 16 and 17 are the three message types this class tells apart; parse and toString
         * both branch on them.
         */
        public boolean isLinking() {
            return msgType == 15;
        }

        public boolean isLinkRes() {
            return msgType == 16;
        }

        public boolean isToPair() {
            return msgType == 17;
        }
    }


    /**
     * 客户端连接状态
     */
    public static class Z2WifiClientConnectMsg extends BaseMsg {

        public boolean connect;
        public String mac;

        public static Z2WifiClientConnectMsg parse(Message2 msg) {
            Z2WifiClientConnectMsg msgChange = new Z2WifiClientConnectMsg();
            msgChange.msgType = msg.msgType;
            if (msg.hasItem(0)) {
                msgChange.mac = msg.getItem(0).asString();
            }
            if (msg.hasItem(1)) {
                // connect is true only when item 1 reads as 1; a missing item 1 leaves false and a
                // missing item 0 leaves mac null.
                msgChange.connect = msg.getItem(1).asByte() == 1;
            }

            return msgChange;
        }

        @Override public String toString() {
            return "Z2WifiClientChangeMsg{" +
                    "msgType=" + msgType +
                    ", mac='" + mac + '\'' + ", connect=" + connect + '}';
        }
    }

    /**
     * 客户端连接状态
     */
    public static class Z2WifiClientChangeMsg extends BaseMsg {
        /**
         * No items are read from this message; only msgType is kept.
         */
        public static Z2WifiClientChangeMsg parse(Message2 msg) {
            Z2WifiClientChangeMsg msgChange = new Z2WifiClientChangeMsg();
            msgChange.msgType = msg.msgType;
            return msgChange;
        }

        @Override public String toString() {
            return "Z2WifiClientChangeMsg{" + "msgType=" + msgType + '}';
        }
    }
}
