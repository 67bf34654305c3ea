/*
 * Builds the byte frame sent to a terminal from a target address, a text command code and a data
 * block, ending in a CRC byte. MainPort keeps one instance and calls setOrder and then
 * getByteOrder, so each frame reflects the most recent setOrder.
 */
package galrirex.comm;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

public class Order {

    static Logger LOGGER = Logger.getLogger(Order.class);
    
    private int address = -1;
    private int myAddress = 1;
    private String order;
    private byte[] data =  new byte[30];

    public Order(int myAddress) {
        this.myAddress = myAddress;
    }

    /**
     * Keeps the given array reference as it is; getByteOrder reads it when the frame is built.
     */
    public void setOrder(int adress, String order, byte[] data)  {

        this.data = null;
        this.order = null;
        this.address = adress;
        this.order = order;
        this.data = data;
        
        data = null;
        order = null;

    }

    /**
     * The layout is address, length, code bytes in Windows-1250, data, CRC; the length byte counts
     * every byte, including itself and the CRC. Example: address 17, code U and data {0} give 11
     * 05 55 00 followed by the CRC. The CRC is computed over the hex text of the frame while its
     * last byte is still zero, then written there. Returns null if Windows-1250 is unavailable.
     */
    public byte[] getByteOrder() {

        byte[] b1;
        try {
            b1 = order.getBytes("Windows-1250");




            byte[] b2 = {(byte) this.address,
                (byte) (3 + order.length() + this.data.length)};


            byte[] result = new byte[b2.length +  b1.length + this.data.length + 1];


            try{
            System.arraycopy(b2, 0, result, 0, b2.length);
            System.arraycopy(b1, 0, result, b2.length, b1.length);
            System.arraycopy(this.data, 0, result, b2.length +  b1.length, this.data.length);

            byte[] crcArray =  new byte[1];
            crcArray[0] = CrcUtils.getByteCrcCode(CrcUtils.getIntegerCrcCode(StringConvertor.toHexString(result)));
            System.arraycopy(crcArray, 0, result, result.length - 1 , 1);
            crcArray = null;
            byte[] ret = result;
            b1 = null;
            b2 = null;
            result = null;
            return ret;

            }
            finally {
                b1 = null;
                b2 = null;
                result = null;
            }
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;

     }

}
