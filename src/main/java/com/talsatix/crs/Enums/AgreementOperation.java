/*
 * Two agreement operations, opening and closing, with no attached values.
 */
package com.talsatix.crs.Enums;

public enum AgreementOperation {
    OPEN,
    CLOSE
}
