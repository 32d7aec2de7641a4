/*
 * Builds the frames that UptSender writes and UsbLink parses; the constructor prebuilds a frame
 * around the fixed header array for UptSender's stream path.
 */
package com.cyvivik.zbox.uptservice.usbio;

import com.cyvivik.zbox.uptservice.util.ByteUtil;

/**
 * 协议报文 封装: "UPT2" + 长度 + 报文数据 + 校验位
 */
public abstract class PacketFrameBase {

    protected static final byte[] header = new byte[]{
        (byte) 0xff,
        (byte) 0xff,
        (byte) 0xaa,
        (byte) 0xbb,
        (byte) 0xcc,
        (byte) 0xdd,
        (byte) 0xee,
        (byte) 0xff
    };

    protected byte[] frame = new byte[]{};

    byte[] magic = new byte[]{
        'U', 'P', 'T', '2'
    };

    protected PacketFrameBase() {
        this.frame = buildFrame(header);
    }

    // check sum:  ~end[-2]

    protected byte[] buildFrame(byte[] body) {
        // For a 3-byte body the buffer is 12 bytes: the magic at 0 to 3, the length value 4 (body
        // plus check byte) at 4 to 7, the body at 8 to 10, and at 11 the bitwise complement of the
        // last body byte, which is what UsbLink's checkPayload tests.
        byte[] buf = new byte[body.length + 8 + 1];     // 8字节: magic[4] + body-len[4]

        // magic, body-len
        byte[] lenBs = ByteUtil.intToBytes(body.length + 1);    // 包体 + 校验位 长度
        System.arraycopy(magic, 0, buf, 0, magic.length);
        System.arraycopy(lenBs, 0, buf, magic.length, 4);

        // 包体
        System.arraycopy(body, 0, buf, magic.length + 4, body.length);

        // 校验和
        buf[buf.length - 1] = (byte) ~buf[buf.length - 2];

        return buf;
    }
}
