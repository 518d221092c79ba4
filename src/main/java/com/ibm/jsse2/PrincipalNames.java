package com.ibm.jsse2;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * The string forms of principals.
 */
public final class PrincipalNames {

    private PrincipalNames() {
    }

    /**
     * Returns an X.500 principal's most specific common name, else the
     * principal's name.
     */
    public static String format(Principal principal) {
        if (principal instanceof X500Principal) {
            try {
                DerValue cn = new X500Name(((X500Principal) principal).getEncoded())
                        .findMostSpecificAttribute(X500Name.commonName_oid);
                if (cn != null) {
                    return cn.getAsString();
                }
            } catch (IOException e) {
                // an unreadable name is given by its string form
            }
        }
        return principal.getName();
    }
}
