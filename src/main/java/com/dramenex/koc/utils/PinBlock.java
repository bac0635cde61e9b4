package com.dramenex.koc.utils;

/**
 * Builds a pin block from a PIN and an account number.
 */
public class PinBlock {

    /**
     * Each input byte is one ASCII hex digit; the left digit becomes the high nibble. For example,
     * '1' and '2' give 0x12. A byte that is not a hex digit makes Byte.decode throw.
     */
    private static byte combineNibbles(byte left, byte right){
        String leftVal = "0x" + new String(new byte[]{left});
        String rightVal = "0x" + new String(new byte[]{right});

        return (byte)( (Byte.decode(leftVal) << 4) ^ Byte.decode(rightVal));
    }

    /**
     * 00 00 followed by up to 12 account digits before the last one, two digits per byte
     */
    private static byte [] panField(String accountNo){
        int len = accountNo.length();
        // Keeps at most the last 13 digits, then drops the last one, leaving 12. For example, a
        // 16-digit number gives startPos 3 and substring(3, 15).
        int startPos = (len < 13) ? 0 : len - 13;

        accountNo = accountNo.substring(startPos, len - 1); //exclude the last digit

        byte [] bytes = accountNo.getBytes();
        byte [] panFields = new byte[12];

        for(int i = 0; i < panFields.length; ++i){
            panFields[i] = (i < bytes.length) ? bytes[i] : (byte) '0';
        }

        return new byte[] {
                0x00, 0x00,
                combineNibbles(panFields[0], panFields[1]),
                combineNibbles(panFields[2], panFields[3]),
                combineNibbles(panFields[4], panFields[5]),
                combineNibbles(panFields[6], panFields[7]),
                combineNibbles(panFields[8], panFields[9]),
                combineNibbles(panFields[10], panFields[11])
        };
    }

    /**
     * 06 PN PN PN FF FF FF FF
     */
    private static byte [] pinField(String pin){
        // At least 6 characters are required, or the index access throws; characters after the
        // sixth are ignored.
        byte [] pins = pin.getBytes();

        return new byte[] {
                (byte)0x06,
                combineNibbles(pins[0], pins[1]),
                combineNibbles(pins[2], pins[3]),
                combineNibbles(pins[4], pins[5]),
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
        };
    }

    /**
     * @param pin like "123456", at least 6 digits, only the first 6 are used
     * @param accountNo account number, its last digit is left out
     */

    public static String pinBlock(String pin, String accountNo)  {
        //get two fields
        byte [] panFields = panField(accountNo);
        byte [] pinFields = pinField(pin);

        byte [] pinBlock = new byte[8]; //8 bytes

        //xor
        for(int i = 0; i < pinBlock.length; ++i){
            // Both fields are 8 bytes. The block is their byte-wise XOR.
            pinBlock[i] = (byte)(pinFields[i] ^ panFields[i]);
        }

        String pinBlockStr = null;
        try{
            //get the final pinBlock str
            pinBlockStr = toHex(pinBlock);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return pinBlockStr;
    }

    private static String toHex(byte [] bytes){
        StringBuilder buff = new StringBuilder(bytes.length * 2);

        for(int i = 0; i < bytes.length; ++i){
            // Pads with a leading zero so every byte gives exactly two hex digits, making 16
            // uppercase characters in total.
            if ((bytes[i] & 0xFF) < 0x10) {
                buff.append("0");
            }

            buff.append(Long.toString(bytes[i] & 0xFF, 16));
        }

        return buff.toString().toUpperCase();
    }
}
