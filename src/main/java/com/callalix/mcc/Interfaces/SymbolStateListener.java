/*
 * Receives notifications when a SymbolMarker is added, removed or selected.
 */
package com.callalix.mcc.Interfaces;

import com.callalix.mcc.extended.SymbolMarker;

public interface SymbolStateListener {
    void onSymbolAdded(SymbolMarker marker);
    void onRemoved(SymbolMarker marker);
    void onSymbolSelected(SymbolMarker marker);
}
