/*
 * Result codes with their numeric values; getInstanceFromString maps a decimal string back to a
 * constant.
 */
package com.valmeza.intention.constants;

public enum EsLivingDetectErrorCode {
    ELD_SUCCESS(0),
    ELD_EXCEPTION(1),
    ELD_PERMISSION(2),
    ELD_CANCEL(3);

    private final int code;

    EsLivingDetectErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Compares against String.valueOf of each value, so "0" matches but "00", " 0" or null don't;
     * any unmatched input, such as "9", falls back to ELD_EXCEPTION.
     */
    public static EsLivingDetectErrorCode getInstanceFromString(String code) {
        for (EsLivingDetectErrorCode value : values()) {
            if (String.valueOf(value.code).equals(code)) {
                return value;
            }
        }
        return ELD_EXCEPTION;
    }
}
