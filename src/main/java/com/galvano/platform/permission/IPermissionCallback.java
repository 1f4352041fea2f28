package com.galvano.platform.permission;

/**
 * Told once how a permission flow ended: the status, the permissions it covered (each carrying its
 * own status), and the exception when the flow failed, else null.
 */
public interface IPermissionCallback {
    void callback(PermissionStatus status, RuntimePermissions[] permissions, JoyplePermissionException exception);
}
