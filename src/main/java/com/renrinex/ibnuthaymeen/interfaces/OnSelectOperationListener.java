/*
 * Reports the chosen operation id; BookCardListenerImplementation treats id 1 as yes.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface OnSelectOperationListener {
    void selectedOperation(int operationId);
}
