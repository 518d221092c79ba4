/*
 * Stand-in for the platform's certificate algorithm checker, which no
 * registry serves: the JDK's sun.security.provider.certpath.AlgorithmChecker
 * does the work.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.util.Collection;

import sun.security.validator.Validator;

public final class AlgorithmChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    /** Checks against the JDK's disabled certificate path algorithms. */
    public AlgorithmChecker(TrustAnchor anchor) {
        this(anchor, null);
    }

    /** Checks against the given constraints. */
    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null,
                Validator.VAR_GENERIC);
        try {
            checker.init(false);
        } catch (CertPathValidatorException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the next certificate of a path, starting below the anchor. */
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
