/*
 * Reads framed messages from up to two USB bulk IN endpoints, each on its own ReadThread, and
 * hands every frame that passes the check byte test to the listener as a Message2. open stops any
 * running readers, stores the listener and starts a reader for each non-null connection and
 * endpoint pair; close only asks both readers to stop. A reader scans its input for the magic
 * bytes and reads the four-byte length that follows. It then copies that many bytes into a new
 * array across as many reads as needed, keeping any bytes past the frame for the next frame. A
 * reader that stops or fails calls the listener's onBreak.
 */
package com.cyvivik.zbox.uptservice.usbio;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import app.navi.ui.AppState;

import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.uptservice.transfer.UsbTransport;
import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;

import java.io.InputStream;
import java.util.Arrays;

/*
 * 报文结构: "UPT2"[4] + 长度[4] + 报文数据 + 校验位[1]
 */
public class UsbLink extends PacketFrameBase implements UsbTransport {

    /**
     * Each reader drains one endpoint on its own thread, and both deliver to the listener given to
     * the open call that started them.
     */
    ReadThread readerOne, readerTwo;
    /**
     * Read by each ReadThread when it is constructed, which is why open assigns it before creating
     * the readers.
     */
    UsbTransport.Listener listener;

    /**
     * When set, readers take bytes from this stream instead of calling bulkTransfer.
     */
    private InputStream stream = null;

    private UsbLink() {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private static UsbLink instance = new UsbLink();

    public static UsbLink getInstance() {
        return instance;
    }

    @Override
    public void open(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbDeviceConnection connection2, UsbEndpoint inEndpoint2, Listener listener) {

        // requestStop only sets the reader's flag, so an old reader can still finish its current
        // read, up to the 1 second timeout, while the new one starts.
        if (readerOne != null && readerOne.isActive()) {
            readerOne.requestStop();
        }
        if (readerTwo != null && readerTwo.isActive()) {
            readerTwo.requestStop();
        }

        // Each reader keeps the listener it started with, so an old reader that stops after this
        // line reports onBreak to the old listener.
        this.listener = listener;

        // A pair with a null connection or endpoint starts no reader, and the field keeps whatever
        // reader it held before.
        if (connection != null && inEndpoint != null) {
            readerOne = new ReadThread(connection, inEndpoint);
            readerOne.start();
        }

        if (connection2 != null && inEndpoint2 != null) {
            readerTwo = new ReadThread(connection2, inEndpoint2);
            readerTwo.start();
        }
    }

    @Override
    public boolean isRunning() {
        // Only the first reader decides this; the second reader's state is not consulted.
        return readerOne != null && readerOne.isActive();
    }

    @Override
    public void close() {
        if (readerOne != null) {
            readerOne.requestStop();
        }
        if (readerTwo != null) {
            readerTwo.requestStop();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    class ReadThread extends Thread {
        private UsbEndpoint endpoint;

        /**
         * 终端名字
         */
        String endpointName = "";

        private UsbDeviceConnection connection;

        /**
         * Each reader has its own flag, so stopping an old reader never affects one that open
         * started later.
         */
        private StopFlag flag = new StopFlag();

        private UsbTransport.Listener listener = UsbLink.this.listener;

        /**
         * 端点，连接
         *
         * @param usbDeviceConnection
         * @param inEndpoint
         */
        public ReadThread(UsbDeviceConnection usbDeviceConnection, UsbEndpoint inEndpoint) {
            endpoint = inEndpoint;
            endpointName = endpoint.toString();
            connection = usbDeviceConnection;
        }

        public void requestStop() {
            Logger.info("ur", "ReadDataThread...exit!!!");
            flag.stopped = true;
        }

        public boolean isActive() {
            return !flag.stopped;
        }

        @Override
        public void run() {
            super.run();

            Logger.info("ur", "ReadDataThread, begin " + endpointName);

            // When one read runs past the end of a frame, resultBuf keeps the extra bytes and leftover
            // holds their count. The next pass replays them before reading the endpoint again.
            byte[] buf = new byte[16384];              // 单次读取缓冲
            byte[] resultBuf = new byte[buf.length];   // 跨包剩余数据
            int leftover = 0, recvTotal = 0;

            int headerBufLen = magic.length + 4;    // 前4字节为 帧头 "UPT2", 4字节为数据长度 (data-len)
            byte[] headerBuf = new byte[headerBufLen];

            boolean firstTransfer = true;           // 首次读取成功前为 true

            try {

                while (!flag.stopped) {

                    byte[] data = null;                  //用来承载收到的 一帧数据, 数据和校验码

                    // 有剩余数据则先处理剩余数据，否则读取端点
                    int from = 0;
                    // headerIndex first counts header bytes matched, then becomes the write offset
                    // into data; both it and dataLen start at zero for every frame.
                    int headerIndex = 0, dataLen = 0;
                    while (!flag.stopped) {

                        // Replayed bytes are moved to the start of buf and treated like a fresh
                        // read of that length.
                        if (leftover > 0) {
                            System.arraycopy(resultBuf, 0, buf, 0, leftover);
                            from = 0;
                            recvTotal = leftover;
                            leftover = 0;
                        } else {

                            if (stream != null) {
                                recvTotal = stream.read(buf);
                                from = 0;
                            } else {
                                recvTotal = connection.bulkTransfer(endpoint, buf, buf.length, 1000);  // 1秒读取超时
                                from = 0;
                                // Negative results are retried, and only those before the first
                                // successful read are logged; a result of 0 counts as a success.
                                if (recvTotal < 0 && !firstTransfer) {
                                    continue;
                                } else if (recvTotal >= 0) {
                                    firstTransfer = false;
                                } else if (firstTransfer) {     // 首次读取成功前打印错误日志
                                    Log.i("zj", "run: read:" + recvTotal + ", " + endpointName);
                                }
                            }

                            if (recvTotal < 0) {
                                continue;
                            }
                        }

                        // 查找报文头
                        if (data == null) {
                            // Each byte is matched against the magic in order, and a mismatch
                            // resets the match to zero; once all 4 magic bytes match, the next 4
                            // bytes are taken as the length whatever they are.
                            while (from < recvTotal && headerIndex < headerBufLen) {
                                if (headerIndex < magic.length) {
                                    if (buf[from] == magic[headerIndex]) {
                                        headerBuf[headerIndex++] = buf[from];
                                    } else {
                                        headerIndex = 0;
                                    }

                                } else if (headerIndex < headerBufLen) {
                                    headerBuf[headerIndex++] = buf[from];
                                }
                                ++from;
                            }

                            // A header split across reads is finished on the next pass, since
                            // headerIndex and headerBuf keep their progress.
                            if (headerIndex < headerBufLen)
                                continue;

                            // 开辟数据存储空间
                            dataLen = ByteUtil.bytesToInt(Arrays.copyOfRange(headerBuf, magic.length, magic.length + 4));
                            // A length below 0 or above 10485760 bytes is refused: the bytes after
                            // the header become leftover and the scan restarts at them, so that
                            // header is skipped.
                            if (dataLen < 0 || dataLen > (10 * 1024 * 1024)) { // 超过10M不处理
                                // 异常数据 丢弃
                                System.arraycopy(buf, from, resultBuf, 0, recvTotal - from);
                                leftover = recvTotal - from;
                                headerIndex = 0;
                                continue;
                            }

                            // data receives the body plus its trailing check byte, since the
                            // sender's length counts both.
                            data = new byte[dataLen];
                            headerIndex = 0;
                        }

                        // 无剩余数据则继续读取
                        if (data == null || recvTotal == from)
                            continue;

                        // 拷贝报文数据, headerIndex 此时为数据写入位置
                        int dataLeft = data.length - headerIndex;
                        int bodyLeft = recvTotal - from;
                        // For example, with dataLen 10 and a 30-byte read holding the 8-byte
                        // header, 10 data bytes and 12 bytes of the next frame, dataLeft is 10 and
                        // bodyLeft is 22. The 10 bytes complete data, and the other 12 go to
                        // resultBuf as leftover.
                        if (bodyLeft >= dataLeft) {     // 读取整包或者跨包
                            if (bodyLeft == dataLeft) { // 整包 ，读取结束
                                System.arraycopy(buf, from, data, headerIndex, bodyLeft);
                                break;
                            } else {                    // 跨包
                                System.arraycopy(buf, from, data, headerIndex, dataLeft);     // 读取结束

                                // 剩余数据留给下一帧
                                leftover = bodyLeft - dataLeft;
                                System.arraycopy(buf, from + dataLeft, resultBuf, 0, leftover);
                                break;
                            }
                        } else {                        // 不够一包
                            System.arraycopy(buf, from, data, headerIndex, bodyLeft);

                            // The frame is incomplete, so the offset advances and the next read
                            // continues filling data from it.
                            headerIndex += bodyLeft;
                        }

                    }// end-of while

                    // A frame shorter than 5 bytes, including a zero-length one, or one whose
                    // check byte fails, is dropped without notice to the listener.
                    if (data != null && data.length >= 5 && checkPayload(data)) {
                        int len = data.length - 1;
                        // The Message2 gets the body without the check byte.
                        Message2 message2 = new Message2(len);
                        message2.load(data, len);
                        // onMessage runs on this reader thread, so with two readers the listener
                        // can be called from two threads.
                        listener.onMessage(message2);
                        AppState.stats.bytesRecv++;
                    }

                } // end-of while

            } catch (Exception e) {
                Logger.error("ur", e);
            }

            // onBreak is called whether the loop ended through requestStop or through an
            // exception.
            listener.onBreak();
            Logger.info("ur", "ReadDataThread, exit");
        }

    }

    private boolean checkPayload(byte[] datas) {
        if (datas == null || datas.length < 2) {
            Log.i("ur", "checkPayLoad: data Err!");
            return false;
        }

        int lastidx = datas.length - 1;
        int lastCheck = datas[lastidx];
        // Both bytes widen to int with their sign, and ~ of the widened value equals the widened
        // complement. An end byte 0x12 reads as 18 and ~18 is -19, while a check byte 0xED also
        // reads as -19, so the frame passes.
        int end = datas[lastidx - 1];

        if (lastCheck == ~end)
            return true;

        Log.i("ur", "checkPayLoad, end Err! " + end + ":" + lastCheck);
        return false;
    }

    class StopFlag {
        public volatile boolean stopped = false;
    }
}
