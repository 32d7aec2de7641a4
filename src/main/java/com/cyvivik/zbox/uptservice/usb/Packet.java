/*
 * Frames messages into packets for the USB link and parses them back. A buffer starts with the
 * three HEADER bytes and a two-byte body length at index 3. From index 5 come blocks, each with an
 * 'H' or 'T' id byte, a four-byte total size on 'H' only, a four-byte block length and the block
 * bytes. A sender fills a fresh 512-byte packet through writeTo and then calls toBytes to stamp
 * the length. A receiver wraps a read buffer and calls readMessage until isAtEnd. offset is the
 * one cursor that both reading and writing advance, and limit bounds it.
 */
package com.cyvivik.zbox.uptservice.usb;

import com.cyvivik.zbox.uptservice.util.ByteUtil;
import com.cyvivik.zbox.uptservice.util.ByteUtil.Message2;

import java.util.Arrays;

/**
 * 包缓冲区，
 * 只有一个文件头，
 字节		描述		内容
 *（byte 0~2)	   Header	      均为"UPT"连起来3个字节
 *（byte 3)        Length 	      2个字节，数据(Body)的长度。从第5到末尾

 -------BODY-----------
 [
  （byte 0)		 FunByte(“H”:0x48,“T”:0x54)
 （byte 1 - 4)	  Msg Len	    4个字节，消息总长度。只有H有
 （byte 5 - 8)	  Block Len	    4个字节
 （byte 9～End）	Block Data	  长度为Block Len
 (End + 1：Next…)

 ]
 *
 *
 */
public class Packet {
    public static final byte[] HEADER = new byte[]{0x55, 0x50, 0x54};
    private byte[] buffer=null;
    private short limit=0;//有效数据结尾索引
    /**
     * Starts just past the header and the length bytes.
     */
    private short offset=5;
    public Packet(){
        buffer=new byte[512];
       // An outgoing packet may be written up to its full 512-byte capacity.
       this.limit=(short) buffer.length;
        System.arraycopy(HEADER,0,buffer,0,HEADER.length);
    }
    public Packet(byte[] body){
        this.buffer=body;
        // limit is the stated body length plus the five leading bytes, so a length of 100 gives a
        // limit of 105.
        this.limit=(short) (ByteUtil.toShort(body[3],body[4])+5);
    }
    public boolean isValid(){
        return buffer!=null&&buffer.length>0&&limit!=0&&limit>=offset&&limit<=buffer.length;
    }

    public boolean isAtEnd(){
        return offset==limit;
    }
    public boolean isNearEnd(){
        // True once ten or fewer bytes are left, which is the most overhead writeTo reserves, so
        // writeTo never starts a block it cannot frame.
        return offset>=limit-10;
    }
    public int remaining(){
        return (int) (limit-offset);
    }
    public int  writeTo(Message2 msg){
        if (isNearEnd()){
            return 0;
        }

        boolean isFirst=msg.getOffset()==0;
        // A first fragment reserves 10 bytes and a later one reserves 5. In a fresh packet
        // remaining() is 507, so a first fragment can carry up to 497 bytes.
        int bytesLen=availableAfter(isFirst? 10 : 5);
        int remain=msg.remaining();
        if(bytesLen>=remain){
            bytesLen=remain;
        }
        byte[] data=msg.takeBytes(bytesLen);
        writeMessage(isFirst,msg.size(),data);
        return bytesLen;
    }
    public int availableAfter(int offset){
        return remaining()-offset;
    }
    private void writeMessage(boolean isFirst, int fullSize, byte[] data){
        if(isFirst){
            buffer[offset++]=72;// 'H'
            byte[] fullBody= ByteUtil.intToBytes(fullSize);
            System.arraycopy(fullBody,0,buffer,offset,fullBody.length);
            offset+=fullBody.length;
        }else{
            buffer[offset++]= 84;// 'T'
        }

        byte[] sizeBytes=ByteUtil.intToBytes(data.length);
        System.arraycopy(sizeBytes,0,buffer,offset,sizeBytes.length);
        offset+=sizeBytes.length;

        System.arraycopy(data,0,buffer,offset,data.length);
        offset+=data.length;

    }
    private byte readByte(){
        byte b=buffer[offset];
        offset++;
        return b;
    }


    /**
     * Reads blocks until the packet ends or msg is complete. Passing the returned message back in
     * lets 'T' blocks in the next packet extend it. Any id byte other than 'H' counts as a
     * continuation, and its block is discarded when no message is open.
     */
    public Message2 readMessage(Message2 msg){
        while(!isAtEnd()){
            byte id=readByte();
            if(id==72){// 'H'：新消息开始
                int bodyLen= ByteUtil.bytesToInt(readBytes(4));
                if(bodyLen<0){
                    throw new IllegalArgumentException("message length out of range: "+bodyLen);
                }
                msg=new Message2(bodyLen);
            }
            byte[] body=readBytes(ByteUtil.bytesToInt(readBytes(4)));
            if(msg!=null){
                msg.append(body);
                if (msg.isComplete()){
                    break;
                }
            }
        }
        return msg;
    }
    private byte[] readBytes(int len ){
        // Rejects a negative length and any length that runs past limit.
        if(len<0||len>limit-offset){
            throw new IllegalArgumentException("block length out of range: "+len);
        }
        byte[] data= Arrays.copyOfRange(buffer,offset,offset+len);
        offset+=len;
        return data;
    }

    @Override
    public String toString() {
        return "Packet{" +
                "allData=" + buffer.length +
                ", limit=" + limit +
                ", offset=" + offset +
                '}';
    }

    public byte[] toBytes() {
        // The body length counts every byte written after the first five. The whole buffer is
        // returned, including its unused tail.
        byte[] lenBytes= ByteUtil.shortToBytes((short) (offset-5));
        System.arraycopy(lenBytes,0,buffer,3,lenBytes.length);
        return buffer;
    }
}
