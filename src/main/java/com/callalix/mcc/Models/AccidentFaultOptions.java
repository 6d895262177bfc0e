package com.callalix.mcc.Models;

/**
 * Who was at fault in an accident.
 */
public enum AccidentFaultOptions {
    DriverAtFault (1),
    DriverNotAtFault(2),
    Unknown(3);
    private final int id;
    AccidentFaultOptions(int id) {
        this.id=id;
    }
    /**
     * Returns the fixed id from 1 to 3, not the ordinal, which starts at 0.
     */
    public int getValue(){
        return  id;
    }
}
