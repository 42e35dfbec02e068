/*
 * Holds one shared set of OTA settings and the firmware image being sent. getInstance returns a
 * single instance that is created when the class loads, and the constructor is private. Settings
 * code writes the values through the setters, and the three short UUID strings are widened to full
 * 128-bit UUIDs each time they are read. getSourceFileCRC must run after setSourceFile and before
 * GetChecksumTable or CheckCRC, because it builds the per-block table those two read.
 */
package com.example.jackhsueh.ble_ota;

import android.util.Log;

import java.util.UUID;

class PxiBleOTAhelper {

    private final String TAG = "PxiBleOTAhelper";
    private static final PxiBleOTAhelper ourInstance = new PxiBleOTAhelper();
    private boolean isEnableFilterDev;
    private int writeDelay;
    private int writeCheckDelay;
    private int payloadSize;
    private int otaTarget;
    /**
     * Built by getSourceFileCRC with one entry per 4096-byte block of sourceFile. Each entry is
     * the running sum up to that block's last byte, not the sum of that block alone. It is null
     * until that method first runs.
     */
    private int checksum_table[];
    private byte[] sourceFile;
    private String otaDeviceName;
    private String otaServiceUUID;
    private String otaRetransmitUUID;
    private String otaReadWriteUUID;
    private String otaVersion;
    private String otaFileVersion;
    private boolean isEnableVersion;

    private PxiBleOTAhelper() {

    }

    public void setWriteDelay(int writeDelay) {

        this.writeDelay = writeDelay;
    }

    public int getWriteDelay() {
        return writeDelay;
    }

    public boolean isEnableFilterDev() {
        return isEnableFilterDev;
    }

    public void setEnableFilterDev(boolean enableFilterDev) {
        isEnableFilterDev = enableFilterDev;
    }

    public void setOtaDeviceName(String otaDeviceName) {
        this.otaDeviceName = otaDeviceName;
    }

    public String getOtaDeviceName() {
        return otaDeviceName;
    }

    public void setWriteCheckDelay(int writeCheckDelay) {
        this.writeCheckDelay = writeCheckDelay;
    }

    public int getWriteCheckDelay() {
        return writeCheckDelay;
    }

    public void setOtaServiceUUID(String otaServiceUUID) {
        this.otaServiceUUID = otaServiceUUID;
    }

    public void setOtaTarget(int target){
        this.otaTarget = target;
    }

    public int getOtaTarget() {
        return otaTarget;
    }

    public boolean isEnableVersionCheck() {
        return isEnableVersion;
    }

    public void setEnableVersionCheck(boolean enable_version_check) {
        this.isEnableVersion = enable_version_check;
    }

    public void setOtaFileVersion(String version) {
        this.otaFileVersion = version;
    }

    /**
     * A null version reads back as "A.N.D". A version longer than 10 characters is cut to its
     * first 5, and that shorter value is stored, so a 12-character version stays at 5 characters
     * on later calls.
     */
    public String getOtaFileVersion() {
        if (this.otaFileVersion == null) {
            this.otaFileVersion = "A.N.D";
        } else {
            if (otaFileVersion.length() > 10) {
                this.otaFileVersion = this.otaFileVersion.substring(0, 5);
            }
        }
        return this.otaFileVersion;
    }

    public void setOtaReadWriteUUID(String otaChracteristicUUID) {
        this.otaReadWriteUUID = otaChracteristicUUID;
    }

    public void setOtaRetransmitUUID(String otaChracteristicUUID) {
        this.otaRetransmitUUID = otaChracteristicUUID;
    }

    public void setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * Util.getUUID turns "FF01" into 0000FF01-0000-1000-8000-00805f9b34fb. Text that does not form
     * a valid UUID, including an unset field that becomes "0000null…", makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public UUID getOTA128bitReadWriteUUID() {
        return UUID.fromString(Util.getUUID(otaReadWriteUUID));
    }

    public UUID getOTA128bitRetransmitUUID() {
        return UUID.fromString(Util.getUUID(otaRetransmitUUID));
    }

    public UUID getOTA128bitServiceUUID() {

        return UUID.fromString(Util.getUUID(otaServiceUUID));
    }

    public void setSourceFile(byte[] sourceFile) {
        this.sourceFile = sourceFile;
    }

    public byte[] getSourceFile() {
        return sourceFile;
    }

    public int getSourceFileSize() {
        return sourceFile.length;
    }

    // Running 16-bit byte sum; the value at the end of each 4096-byte block is stored in checksum_table
    public int getSourceFileCRC() {
        int idx ,obj_cnt ,obj_idx;
        int cc,checksum_tmp=0;
        int checksum;

        idx =0;
        obj_idx =0;
        // The block count is the length divided by 4096, rounded up. A 10000-byte file has 2 full
        // blocks plus 1808 bytes, so it gets 3 entries. An empty file gets 0 entries, skips the
        // loop and returns 0.
        obj_cnt=sourceFile.length/4096;

        if(sourceFile.length % 4096 != 0)
            obj_cnt++;

        checksum_table = new int[obj_cnt];

        while (idx < sourceFile.length) {
            // Masking with 0xFF turns the signed byte into 0–255, so byte -1 adds 255. The 0xFFFF
            // mask then wraps the sum at 16 bits.
            cc = sourceFile[idx];
            checksum_tmp+=(cc & 0xFF);
            checksum_tmp&=0xFFFF;

            // For 10000 bytes, entries are recorded at indexes 4095, 8191 and 9999, so for a
            // non-empty file the last entry equals the returned checksum.
            if(((idx+1)%4096 ==0)||(idx== (sourceFile.length-1))) {
                checksum_table[obj_idx++]=checksum_tmp;
            }
            idx++;
        }
        checksum =checksum_tmp;
        Log.d(TAG,"CheckSum ==>"+checksum);
        return checksum;
    }

    /**
     * The offset must be a block index from 0 to the table length minus one. Calling this before
     * getSourceFileCRC throws NullPointerException.
     */
    public int GetChecksumTable (int offset){
        return checksum_table[offset ]&0xFFFF;
    }

    public boolean CheckCRC(short offset){
        return IPCConstant.crc == GetChecksumTable(offset);
    }
    /**
     * Reason codes with no matching case return the literal "OTA_SPEC_CHECK_MAX_NUM" rather than
     * null.
     */
    public String getSpeckCheckResultText(byte reason){

        String text = null;

        switch (reason) {
            case IPCConstant.OTA_SPEC_CHECK_OK:
                text = IPCConstant.PXI_OTA_SPEC_RESULT_TEXT_OK;
                break;
            case IPCConstant.OTA_FW_OUT_OF_BOUNDS:
                text = IPCConstant.PXI_OTA_SPEC_RESULT_TEXT_FW_OUT_OF_BOUNDS;
                break;
            case IPCConstant.OTA_PROCESS_ILLEGAL:
                text = IPCConstant.PXI_OTA_SPEC_RESULT_TEXT_PROCESS_ILLEGAL;
                break;
            case IPCConstant.OTA_RECONNECT:
                text = IPCConstant.PXI_OTA_SPEC_RESULT_TEXT_RECONNECT;
                break;
            case IPCConstant.OTA_FW_IMG_VERSION_ERROR:
                text = IPCConstant.PXI_OTA_SPEC_RESULT_TEXT_OTA_FW_IMG_VERSION_ERROR;
                break;
            case IPCConstant.OTA_DEVICE_LOW_BATTERY:
                text = IPCConstant.PXI_OTA_SPEC_RESULT_TEXT_DEVICE_LOW_BATTERY;
                break;
            default:
                text = "OTA_SPEC_CHECK_MAX_NUM";
                break;
        }

        return text;
    }

    static PxiBleOTAhelper getInstance() {
        return ourInstance;
    }
}
