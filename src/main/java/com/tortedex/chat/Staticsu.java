/*
 * Resolves a fixed set of numeric codes into script file names by way of a native library. The
 * library is loaded when the class initializes, and each public field starts out holding its code
 * as decimal text. Calling buildEndpoints once rewrites every field in place to the native name
 * for that code plus a .php suffix, so callers must invoke it before reading any field and must
 * not invoke it again.
 */
package com.tortedex.chat;

public class Staticsu {

    static {
        // Runs during class initialization, before any native call; if the library cannot be
        // loaded the error aborts initialization and the class stays unusable.
        System.loadLibrary("native-lib");
    }
    /**
     * Its result is concatenated without a check, so a null return would produce the text
     * null.php.
     */
    private static native String usci(int endpoint);

    /**
     * Codes skip several numbers, so only these listed values ever reach usci; the fields are not
     * final because buildEndpoints replaces them.
     */
    public static String endpoint101 = "101";
    public static String endpoint102 = "102";
    public static String endpoint103 = "103";
    public static String endpoint104 = "104";
    public static String endpoint105 = "105";
    public static String endpoint106 = "106";
    public static String endpoint107 = "107";
    public static String endpoint108 = "108";
    public static String endpoint109 = "109";
    public static String endpoint110 = "110";
    public static String endpoint111 = "111";
    public static String endpoint115 = "115";
    public static String endpoint116 = "116";
    public static String endpoint117 = "117";
    public static String endpoint118 = "118";
    public static String endpoint120 = "120";
    public static String endpoint121 = "121";
    public static String endpoint122 = "122";
    public static String endpoint123 = "123";
    public static String endpoint124 = "124";
    public static String endpoint126 = "126";
    public static String endpoint131 = "131";
    public static String endpoint138 = "138";
    public static String endpoint139 = "139";
    public static String endpoint140 = "140";
    public static String endpoint141 = "141";
    public static String endpoint142 = "142";
    public static String endpoint143 = "143";
    public static String endpoint150 = "150";
    public static String endpoint151 = "151";
    public static String endpoint152 = "152";
    public static String endpoint153 = "153";
    public static String endpoint154 = "154";

    // Turns each numeric code into a script name from the native library.
    public static void buildEndpoints() {
        // For example, endpoint101 holds 101, parseInt yields 101, and the field becomes usci(101)
        // followed by .php; a second call would throw NumberFormatException here, since the dotted
        // text no longer parses.
        endpoint101 = usci(Integer.parseInt(endpoint101)) + ".php";
        endpoint102 = usci(Integer.parseInt(endpoint102)) + ".php";
        endpoint103 = usci(Integer.parseInt(endpoint103)) + ".php";
        endpoint104 = usci(Integer.parseInt(endpoint104)) + ".php";
        endpoint105 = usci(Integer.parseInt(endpoint105)) + ".php";
        endpoint106 = usci(Integer.parseInt(endpoint106)) + ".php";
        endpoint107 = usci(Integer.parseInt(endpoint107)) + ".php";
        endpoint108 = usci(Integer.parseInt(endpoint108)) + ".php";
        endpoint109 = usci(Integer.parseInt(endpoint109)) + ".php";
        endpoint110 = usci(Integer.parseInt(endpoint110)) + ".php";
        endpoint111 = usci(Integer.parseInt(endpoint111)) + ".php";
        endpoint115 = usci(Integer.parseInt(endpoint115)) + ".php";
        endpoint116 = usci(Integer.parseInt(endpoint116)) + ".php";
        endpoint117 = usci(Integer.parseInt(endpoint117)) + ".php";
        endpoint118 = usci(Integer.parseInt(endpoint118)) + ".php";
        endpoint120 = usci(Integer.parseInt(endpoint120)) + ".php";
        endpoint121 = usci(Integer.parseInt(endpoint121)) + ".php";
        endpoint122 = usci(Integer.parseInt(endpoint122)) + ".php";
        endpoint123 = usci(Integer.parseInt(endpoint123)) + ".php";
        endpoint124 = usci(Integer.parseInt(endpoint124)) + ".php";
        endpoint126 = usci(Integer.parseInt(endpoint126)) + ".php";
        endpoint131 = usci(Integer.parseInt(endpoint131)) + ".php";
        endpoint138 = usci(Integer.parseInt(endpoint138)) + ".php";
        endpoint139 = usci(Integer.parseInt(endpoint139)) + ".php";
        endpoint140 = usci(Integer.parseInt(endpoint140)) + ".php";
        endpoint141 = usci(Integer.parseInt(endpoint141)) + ".php";
        endpoint142 = usci(Integer.parseInt(endpoint142)) + ".php";
        endpoint143 = usci(Integer.parseInt(endpoint143)) + ".php";
        endpoint150 = usci(Integer.parseInt(endpoint150)) + ".php";
        endpoint151 = usci(Integer.parseInt(endpoint151)) + ".php";
        endpoint152 = usci(Integer.parseInt(endpoint152)) + ".php";
        endpoint153 = usci(Integer.parseInt(endpoint153)) + ".php";
        // If usci throws partway, earlier fields are already rewritten and later ones still hold
        // codes, so a retry fails at the first field.
        endpoint154 = usci(Integer.parseInt(endpoint154)) + ".php";
    }
}
