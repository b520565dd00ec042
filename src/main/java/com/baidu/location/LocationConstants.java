/*
 * Holds shared integer codes, sizes and two strings for the location package as interface fields,
 * which are implicitly public, static and final. The int and literal string values are
 * compile-time constants inlined into classes that use them, so changing one means recompiling
 * those classes.
 */
package com.baidu.location;

import android.os.Environment;

interface LocationConstants {
    int codeL101 = 101;
    int codeK3 = 3;
    int codeJ = 207;
    int codeK = 21;
    /**
     * Shares the value 1 with byteMode, so the two cannot both be case labels in one switch.
     */
    int codeL = 1;
    int codeH31 = 31;
    int codeG110 = 110;
    int codeM = 61;
    int elseMode = 12;
    int codeN28 = 28;
    int codeP = 205;
    int codeQ15 = 15;
    int modeNone = 0;
    int timeoutMillis = 12000;
    int byteMode = 1;
    int codeE42 = 42;
    /**
     * 5120 is 5 × 1024.
     */
    int bufferSize = 5120;
    /**
     * Not a compile-time constant, so it is computed once, when the interface is first
     * initialized, from the external storage path at that moment.
     */
    String tempDataDir = Environment.getExternalStorageDirectory().getPath() + "/baidu/tempdata";
    int forMode = 2;
    int caseMode = 43;
    int ifMode = 203;
    int voidMode = 24;
    int intMode = 111;
    int codeB204 = 204;
    int doMode = 25;
    int tryMode = 92;
    int gotoMode = 14;
    int charMode = 26;
    int newMode = 208;
    int codeC209 = 209;
    String serviceName = "baidu_location_service";
    int codeJ206 = 206;
    int typeCodeA = 54;
    int typeCodeC = 51;
    int typeCodeD = 53;
    int codeF52 = 52;
    int codeQ = 11;
    int codeP27 = 27;
    int codeX41 = 41;
    int codeE = 13;
    int codeY81 = 81;
    int codeZ56 = 56;
    int codeR4 = 4;
    int codeV91 = 91;
    int codeU62 = 62;
    int codeM57 = 57;
    int codeS63 = 63;
    int codeT201 = 201;
    int typeCodeB = 55;
    int codeW71 = 71;
    int codeN = 64;
    int codeO23 = 23;
    int codeG = 22;
    int codeH = 65;
    int longMode = 202;
}
