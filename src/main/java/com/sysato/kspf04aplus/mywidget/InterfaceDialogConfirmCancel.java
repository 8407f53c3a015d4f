/*
 * Callbacks a dialog uses to report confirm with data, or cancel, by dialog ID.
 */
package com.sysato.kspf04aplus.mywidget;

public interface InterfaceDialogConfirmCancel {
	public void confirmOperate(int dialogID, Object data);
	public void cancelOperate(int dialogID);
}
