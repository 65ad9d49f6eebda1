/*
 * Stand-in: the code imports Base64Coder from biz.source_code, but the served jar
 * (biz.source_code:base64coder) has it in biz.source_code.base64Coder, so this hands over to it.
 */
package biz.source_code;

public class Base64Coder {

    public static byte[] decode(String s) {
        return biz.source_code.base64Coder.Base64Coder.decode(s);
    }
}
