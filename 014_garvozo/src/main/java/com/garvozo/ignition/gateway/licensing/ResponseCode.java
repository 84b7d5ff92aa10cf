/*
 * Holds a numeric licensing result code with a readable description, and predefines fifteen shared
 * instances numbered 1 through 15, covering successful activation, unactivation and upgrade as
 * well as key, server, account, version, platform, grant and edition failures. Instances stay
 * mutable through setters, and the class overrides neither equals nor hashCode, so two objects
 * with the same code are still distinct.
 */
package com.garvozo.ignition.gateway.licensing;

public class ResponseCode {
    /**
     * Nothing enforces unique codes, so a new constant needs a number not already used here.
     */
    public static final ResponseCode VALID_ACTIVATION = new ResponseCode( 1, "Valid Activation");
    public static final ResponseCode VALID_UNACTIVATION = new ResponseCode( 2, "Valid Unactivation");
	public static final ResponseCode VALID_UPGRADE = new ResponseCode( 3, "Valid Upgrade");
	public static final ResponseCode INCORRECT_CDKEY = new ResponseCode( 4, "Incorrect CDKey");
	public static final ResponseCode REJECTED_CDKEY = new ResponseCode( 5, "Rejected CDKey");
	public static final ResponseCode EXPIRED_CDKEY = new ResponseCode( 6, "Expired CDKey");
	public static final ResponseCode SERVER_MAINTENANCE = new ResponseCode( 7, "Server Maintenance");
	public static final ResponseCode INVALID_FORMAT = new ResponseCode( 8, "Invalid Format");
	public static final ResponseCode ACCOUNT_SUSPENDED = new ResponseCode( 9, "Account Suspended");
	public static final ResponseCode INTERNAL_SERVICE_ERROR = new ResponseCode( 10, "Internal Service Error");
	public static final ResponseCode VERSION_REJECTED = new ResponseCode( 11, "Version Rejected");
	public static final ResponseCode NO_PLATFORM = new ResponseCode( 12, "Platform License Not Found");
	public static final ResponseCode NO_GRANTS = new ResponseCode(13, "No Activations Left");
	public static final ResponseCode ACTIVATION_RELOADED = new ResponseCode( 14, "Activation Reloaded");
	public static final ResponseCode EDITION_MISMATCH = new ResponseCode(15, "Edition Mismatch");
	
    private int code;
    private String desc;

    /**
     * Produces code 0 and a null description, and 0 matches none of the predefined constants.
     */
    public ResponseCode() {
        this( 0, null);
    }

    public ResponseCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    /**
     * The setters also work on the shared constants, so changing one of them alters it for every
     * holder of that reference.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
