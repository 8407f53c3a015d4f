/*
 * Result callback: dataOperate on success, or errorOperate given the failure status code.
 */
package com.sysato.kspf04aplus.communication;

public interface CommandBackOperate {
    public void dataOperate();
    public void errorOperate( int status );
}
