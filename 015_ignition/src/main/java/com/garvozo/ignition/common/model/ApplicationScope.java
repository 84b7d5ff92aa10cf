package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.BundleUtil;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public final class ApplicationScope
{
    public static final int NONE = 0;

    public static final int GATEWAY = 1;
    public static final int DESIGNER = 2;
    public static final int CLIENT = 4;

    /**
     * -1 means init() has not run yet; 0 is a valid scope (NONE), so it cannot serve as the unset
     * marker.
     */
    private static volatile int globalScope = -1;

    /**
     * Each scope is one bit, so ALL is 7 and scopes combine with bitwise OR.
     */
    public static final int ALL = GATEWAY | DESIGNER | CLIENT;


    /**
     * Takes a string such as "GDC" or "C" and determines the proper bit value for that given app scope.
     * @param s the string to test.
     */
    public static int parseScope(@Nullable String s)
    {
        if (s == null)
            return NONE;
        
        // Letters are matched in any order and case, and other letters are ignored: "cg" gives 5
        // and "XYZ" gives 0.
        s = s.toUpperCase();
        
        // "A" and "N" are only special as the whole string; "AG" gives GATEWAY alone.
        if ("A".equals(s))
            return ALL;
        
        if ("N".equals(s))
            return NONE;
        
        int mask = NONE;
        mask |= (s.contains("G") ? GATEWAY : NONE);
        mask |= (s.contains("C") ? CLIENT : NONE);
        mask |= (s.contains("D") ? DESIGNER : NONE);
        
        return mask;
    }

    /**
     * Call this once at application startup
     */
    public static void init(int scope) {
        globalScope = scope;
    }

    public static int getGlobalScope()
    {
        if( globalScope != -1 ) {
            return globalScope;
        }
        else {
            throw new IllegalStateException("Scope has not been defined.");
        }
    }

    public static String getScopePrefix() {
        String s;
        // Reads the field directly, so before init() this yields "unknown" instead of throwing,
        // and so does any combined scope such as 3.
        switch (globalScope) {
            case (ApplicationScope.GATEWAY):
                s = "gateway";
                break;
            case (ApplicationScope.DESIGNER):
                s = "designer";
                break;
            case (ApplicationScope.CLIENT):
                s = "client";
                break;
            default:
                s = "unknown";
                break;
        }
        return s;
    }

    public static boolean isGateway(int scope) {
        return (scope & GATEWAY) == GATEWAY;
    }

    public static boolean isClient(int scope) {
        return (scope & CLIENT) == CLIENT;
    }

    public static boolean isDesigner(int scope) {
        return (scope & DESIGNER) == DESIGNER;
    }

    /**
     * Returns the user-friendly name of the scope passed in
     */
     public static String toString(int scope) {
         return toString(Integer.valueOf(scope), Locale.getDefault());
     }

    /**
     * Returns the user-friendly name of the scope passed in.  This form will return "n/a" if scope is
     * null.
     */
    public static String toString(Integer scope, Locale locale) {

        if (scope == null) {
            return "n/a";
        }

        // Only single scopes get a name; combinations like 5 give "Unk (5)". The comparisons
        // auto-unbox scope.
        if (scope == CLIENT) {
            return BundleUtil.get().getStringLenient(locale,"client.name");
        }
        else if (scope == DESIGNER) {
            return BundleUtil.get().getStringLenient(locale,"designer.name");
        }
        else if (scope == GATEWAY) {
            return BundleUtil.get().getStringLenient(locale,"gateway.name");
        }
        else {
            return String.format("Unk (%d)", scope);
        }
    }

    /**
     * Returns the short form of the scopes in easy-to-parse form. e.g "GC"
     */
    public static String toCode(int scope) {
        String code = "";
        if (isClient(scope)) {
            code += "C";
        }
        if (isDesigner(scope)) {
            code += "D";
        }
        if (isGateway(scope)) {
            code += "G";
        }

        // Letters are added in C, D, G order, so all three give "CDG", which is shortened to "A"
        // to match parseScope.
        if ("CDG".equals(code)) {
            code = "A";
        }
        
        return code;
    }
    
    
    
    
    private ApplicationScope() {
    	
    }
}
