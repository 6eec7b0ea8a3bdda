/*
 * Both constructors overwrite the base EX_NONE code with EX_NoPrivilege and set a fixed exMsg, so
 * getExMsg reports this code and text.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 無使用此功能之權限例外<br>
 */
public class ISecurityNoPrivilegeException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityNoPrivilegeException() {
	this.exId = ISecurityException.EX_NoPrivilege;
	this.exMsg = "無使用此功能之權限";
    }

    public ISecurityNoPrivilegeException(String message) {
	super(message);
	this.exId = ISecurityException.EX_NoPrivilege;
	this.exMsg = "無使用此功能之權限";
    }
}
