/*
 * Shifts each character by 11 plus three times its index; decrypt subtracts the same amounts, so
 * decrypt(encrypt(s)) returns s.
 */
package main;

class PassCrypt {
    static final int MAGIC1 = 11;
    static final int MAGIC2 = 3;

    public static String encrypt(String pass){
        String ret="";
        for (int i=0;i<pass.length();i++){
            // Example: "AA" becomes (char)76, (char)79.
            ret += (char)(pass.charAt(i) + MAGIC1 + (i*MAGIC2));
        }
        return ret;
    }
    public static String decrypt(String pass){
        String ret="";
        for (int i=0;i<pass.length();i++){
            ret += (char)(pass.charAt(i) - MAGIC1 - (i*MAGIC2) );
        }
        return ret;
    }
}
