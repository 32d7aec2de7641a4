/*
 * Java side of a native library. The native methods cover H.264 decoding and three
 * init/process/deinit groups for audio echo cancellation, noise suppression and resampling.
 * Objects come either from getInstance, which lazily creates one shared object, or from
 * createInstance, which hands out up to five indexed objects.
 */
package com.cyvivik.jni;

public class Zaec {

    private static int instanceIndex=0;

    /**
     * Indexes 0 through 4 are issued in order, and the sixth call throws. The counter is static
     * and never reset.
     */
    public static Zaec createInstance() {
        if(instanceIndex>4)
            throw new RuntimeException(" Zaec instance index must <= 4, [0,4]. curr is:"+instanceIndex);

        Zaec zaec = new Zaec(instanceIndex);
        instanceIndex++;
        return zaec;
    }

    // 全局使用一个实例对象
    private static Zaec instance = null;

    public static Zaec getInstance() {
        if (instance == null) {
            synchronized (Zaec.class) {
                if(instance == null) {
                    instance = new Zaec();
                }
            }
        }

        return instance;
    }

    private Zaec() {

    }

    private Zaec(int index) {


    }

    public native int h264Init(int width, int height);
    public native int h264DecodeYuv(byte[] h264, int len, byte[] yuv, int[] ywidth, int[] yheight);
    public native int InitAECM(int samples, int delay, int mode);
    public native int ProcAECM(byte[] pReference, byte[] pTrackingRef, byte[] pCaptured, byte[] pBufOUT, int samples, int delay);
    public native int DenitAECM();

    public native int InitNS(int fs, int mode);
    public native int ProcNS(byte[] pNear, byte[] pOut, int limiterEnable);
    public native int DenitNS();

    public native int InitRESAM(int inFreq, int outFreq, int samples, int delay, int mode, int paramCount);
    public native int ProcRESAM(byte[] pSrc, int srcByeLen, byte[] pDest, int[] pDestByteLen);
    public native int DenitRESAM();
}
